/*
 * Replacement of extended ViaBedrock's CookingUi, written from the mod's calls: the program of a native furnace / blast
 * furnace / smoker screen with its recipe book, and its resolution against the open menu. A plain version: the program
 * holds the scene itself.
 *
 * Program format: {"scene": {"format": 1, "root": {...}}, "templates": {"<name>": {node}}?, "family": "furnace"?}.
 * With "family" the program only resolves views of that family; resolve() returns null for others.
 *
 * resolve(view) returns a copy of the scene with the view bound in (binding rules: UiScenes):
 * - everywhere: "#title_text", "#menu_id", the cursor item's values, the progress ("#cook_progress", "#burn_progress"
 *   as fractions 0..1, "#cook_clip_ratio"/"#burn_clip_ratio" = 1 - those) and the book ("#layout" = effective layout,
 *   "#recipe_book_visible" = effective layout 2, "#tab", "#tab_label", "#search_text", "#filtering", "#food_count",
 *   "#item_count", "#block_count", "#recipe_count" = visible recipes);
 * - slot cells as in ContainerUi over 3 container slots, plus the collections "furnace_ingredient_items",
 *   "furnace_fuel_items" and "furnace_output_items" (one item each: menu slots 0, 1, 2);
 * - a node with "collection": "recipe_book" and "collection_index": i is the cell of the book's i-th visible recipe: it
 *   and its descendants get "recipe_id", the cell is disabled ("enabled": false) while the recipe is locked, and they
 *   bind the recipe's values plus "#recipe_name", "#recipe_craftable", "#recipe_unlocked"; a template grid with
 *   "collection_name": "recipe_book" gets one cell per visible recipe;
 * - every collection cell binds "#is_selected" (the selection names its collection and index);
 * - preference toggles get "toggle_state": "navigation_tab" checked when its "toggle_group_forced_index" is the book's
 *   tab, "layout_toggle" when it is the effective layout, "toggle.enable_filtering" when the book filters.
 * actionScope(scene, book): every shown, enabled node with "recipe_id" and "recipe_actions" whose recipe is in the
 * book's catalog and unlocked may send the "to_button_id"s of its (not ignored) recipe mappings.
 */
package net.raphimc.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CookingUi {
    private static final int CONTAINER_SLOTS = 3;
    private static final String RECIPE_BOOK = "recipe_book";

    private final JsonObject scene;
    private final JsonObject templates;
    private final Family family;

    private CookingUi(final JsonObject scene, final JsonObject templates, final Family family) {
        this.scene = scene;
        this.templates = templates;
        this.family = family;
    }

    public static CookingUi fromProgram(final JsonObject program) {
        final String family = UiScenes.string(program, "family", "");
        return new CookingUi(UiScenes.scene(program, "scene"), UiScenes.templates(program),
                family.isEmpty() ? null : Family.valueOf(family.toUpperCase(Locale.ROOT)));
    }

    /// The scene for this view, or null when the program is for another family.
    public JsonObject resolve(final MenuView view) {
        if (this.family != null && this.family != view.family()) {
            return null;
        }
        final Book book = view.book();
        final Map<String, JsonElement> bag = new HashMap<>(view.cursor());
        bag.put("#title_text", new JsonPrimitive(view.title()));
        bag.put("#menu_id", new JsonPrimitive(view.menuId()));
        bag.put("#cook_progress", new JsonPrimitive(view.progress().cook()));
        bag.put("#burn_progress", new JsonPrimitive(view.progress().burn()));
        bag.put("#cook_clip_ratio", new JsonPrimitive(1.0F - view.progress().cook()));
        bag.put("#burn_clip_ratio", new JsonPrimitive(1.0F - view.progress().burn()));
        bag.put("#layout", new JsonPrimitive(book.effectiveLayout()));
        bag.put("#recipe_book_visible", new JsonPrimitive(book.effectiveLayout() == Book.RECIPE_BOOK_LAYOUT));
        bag.put("#tab", new JsonPrimitive(book.tab()));
        bag.put("#tab_label", new JsonPrimitive(book.tabLabel()));
        bag.put("#search_text", new JsonPrimitive(book.searchText()));
        bag.put("#filtering", new JsonPrimitive(book.filtering()));
        bag.put("#food_count", new JsonPrimitive(book.foodCount()));
        bag.put("#item_count", new JsonPrimitive(book.itemCount()));
        bag.put("#block_count", new JsonPrimitive(book.blockCount()));
        bag.put("#recipe_count", new JsonPrimitive(book.visibleRecipes().size()));
        final Map<Integer, ContainerUi.Slot> slots = new HashMap<>();
        for (final ContainerUi.Slot slot : view.slots()) {
            slots.put(slot.index(), slot);
        }
        final JsonObject resolved = this.scene.deepCopy();
        this.resolveNode(resolved.getAsJsonObject("root"), bag, -1, null, book, slots);
        return resolved;
    }

    private void resolveNode(final JsonObject node, final Map<String, JsonElement> bag, final int inheritedSlot,
                             final Recipe inheritedRecipe, final Book book, final Map<Integer, ContainerUi.Slot> slots) {
        Map<String, JsonElement> local = bag;
        int slot = inheritedSlot;
        Recipe recipe = inheritedRecipe;
        if (node.has("collection") && node.has("collection_index")) {
            final String collection = UiScenes.string(node, "collection", "");
            final int index = UiScenes.integer(node, "collection_index", -1);
            local = new HashMap<>(bag);
            local.put("#collection_index", new JsonPrimitive(index));
            local.put("#is_selected", new JsonPrimitive(book.selection().collection().equals(collection)
                    && book.selection().index() == index));
            if (collection.equals(RECIPE_BOOK)) {
                if (index < 0 || index >= book.visibleRecipes().size()) {
                    throw new IllegalArgumentException("Recipe book cell " + index + " has no visible recipe");
                }
                recipe = book.recipe(book.visibleRecipes().get(index));
                if (!recipe.unlocked()) {
                    node.addProperty("enabled", false);
                }
            } else {
                final int cell = slot(collection, index);
                if (cell >= 0) {
                    slot = cell;
                    final ContainerUi.Slot item = slots.get(cell);
                    if (item != null) {
                        local.putAll(item.presentation());
                    }
                }
            }
        }
        if (recipe != null) {
            if (local == bag) {
                local = new HashMap<>(bag);
            }
            local.putAll(recipe.presentation());
            local.put("#recipe_name", new JsonPrimitive(recipe.outputName()));
            local.put("#recipe_craftable", new JsonPrimitive(recipe.evaluation() == Evaluation.CRAFTABLE));
            local.put("#recipe_unlocked", new JsonPrimitive(recipe.unlocked()));
            if (!node.has("recipe_id")) {
                node.addProperty("recipe_id", recipe.id());
            }
        }
        if (slot >= 0 && !node.has("inventory_slot")) {
            node.addProperty("inventory_slot", slot);
        }
        if (UiScenes.string(node, "type", "").equals("toggle")) {
            final int forced = UiScenes.integer(node, "toggle_group_forced_index", -1);
            switch (UiScenes.string(node, "toggle_name", "")) {
                case "navigation_tab" -> node.addProperty("toggle_state", forced == book.tab());
                case "layout_toggle" -> node.addProperty("toggle_state", forced == book.effectiveLayout());
                case "toggle.enable_filtering" -> node.addProperty("toggle_state", book.filtering());
                default -> {
                }
            }
        }
        UiScenes.bind(node, local);
        final String collection = UiScenes.string(node, "collection_name", "");
        final int size = collection.equals(RECIPE_BOOK) ? book.visibleRecipes().size() : collectionSize(collection);
        if (size >= 0) {
            UiScenes.expand(node, this.templates, size);
        }
        for (final JsonObject child : UiScenes.children(node)) {
            this.resolveNode(child, local, slot, recipe, book, slots);
        }
    }

    private static int slot(final String collection, final int index) {
        return switch (collection) {
            case "furnace_ingredient_items", "furnace_fuel_items", "furnace_output_items" -> {
                if (index != 0) {
                    throw new IllegalArgumentException("Collection index " + index + " outside " + collection);
                }
                yield collection.equals("furnace_ingredient_items") ? 0 : collection.equals("furnace_fuel_items") ? 1 : 2;
            }
            default -> ContainerUi.collectionSlot(collection, index, CONTAINER_SLOTS);
        };
    }

    private static int collectionSize(final String collection) {
        return switch (collection) {
            case "furnace_ingredient_items", "furnace_fuel_items", "furnace_output_items" -> 1;
            default -> ContainerUi.collectionSize(collection, CONTAINER_SLOTS);
        };
    }

    /// The recipe inputs a resolved scene may send, per recipe id.
    public static RecipeActionScope actionScope(final JsonObject scene, final Book book) {
        final Map<Integer, Set<String>> actions = new HashMap<>();
        collectActions(scene.getAsJsonObject("root"), book, actions);
        return new RecipeActionScope(actions);
    }

    private static void collectActions(final JsonObject node, final Book book, final Map<Integer, Set<String>> actions) {
        if (!UiScenes.shown(node) || !UiScenes.flag(node, "enabled", true)) {
            return;
        }
        if (node.has("recipe_id") && node.has("recipe_actions")) {
            final int id = UiScenes.integer(node, "recipe_id", -1);
            final Recipe recipe = book.catalog().stream().filter(candidate -> candidate.id() == id).findFirst().orElse(null);
            if (recipe != null && recipe.unlocked() && node.get("recipe_actions").isJsonArray()) {
                for (final JsonElement element : node.getAsJsonArray("recipe_actions")) {
                    if (!element.isJsonObject() || UiScenes.flag(element.getAsJsonObject(), "ignored", false)) {
                        continue;
                    }
                    final String target = UiScenes.string(element.getAsJsonObject(), "to_button_id", "");
                    if (!target.isEmpty()) {
                        actions.computeIfAbsent(id, _ -> new HashSet<>()).add(target);
                    }
                }
            }
        }
        for (final JsonObject child : UiScenes.children(node)) {
            collectActions(child, book, actions);
        }
    }

    public enum Family {
        FURNACE,
        BLAST_FURNACE,
        SMOKER
    }

    /// Whether the player's inventory holds what a recipe needs.
    public enum Evaluation {
        CRAFTABLE,
        MISSING_INGREDIENTS
    }

    public record MenuView(int menuId, Family family, String title, List<ContainerUi.Slot> slots,
                           Map<String, JsonElement> cursor, Progress progress, Book book) {
        public MenuView {
            slots = List.copyOf(slots);
            cursor = Map.copyOf(cursor);
        }
    }

    /// The recipe book's state. layout: 0 none, 1 survival, 2 recipe book (Bedrock's inventory layouts); tab: the
    /// left tab (CookingNavigation); visibleRecipes: the ids of the catalog's recipes shown in the current tab, in order.
    public record Book(int layout, boolean forcedRecipeBookLayout, int tab, boolean filtering, int foodCount, int itemCount,
                       int blockCount, String tabLabel, String searchText, Selection selection, List<Recipe> catalog,
                       List<Integer> visibleRecipes) {
        static final int SURVIVAL_LAYOUT = 1;
        static final int RECIPE_BOOK_LAYOUT = 2;

        public Book {
            if (foodCount < 0 || itemCount < 0 || blockCount < 0) {
                throw new IllegalArgumentException("Negative recipe count");
            }
            catalog = List.copyOf(catalog);
            visibleRecipes = List.copyOf(visibleRecipes);
            final Set<Integer> ids = new HashSet<>();
            for (final Recipe recipe : catalog) {
                if (!ids.add(recipe.id())) {
                    throw new IllegalArgumentException("Duplicate recipe " + recipe.id());
                }
            }
            if (!ids.containsAll(visibleRecipes)) {
                throw new IllegalArgumentException("Visible recipe outside the catalog");
            }
        }

        /// The layout shown: the recipe book when it is forced, survival when none is chosen.
        public int effectiveLayout() {
            if (this.forcedRecipeBookLayout) {
                return RECIPE_BOOK_LAYOUT;
            }
            return this.layout == 0 ? SURVIVAL_LAYOUT : this.layout;
        }

        Recipe recipe(final int id) {
            for (final Recipe recipe : this.catalog) {
                if (recipe.id() == id) {
                    return recipe;
                }
            }
            throw new IllegalArgumentException("Unknown recipe " + id);
        }
    }

    public record Recipe(int id, int uniqueId, int priority, boolean unlocked, String outputName, Evaluation evaluation,
                         Map<String, JsonElement> presentation) {
        public Recipe {
            presentation = Map.copyOf(presentation);
        }
    }

    /// The selected collection cell ("" and -1 for none).
    public record Selection(String collection, int index) {
    }

    /// Cooking and fuel burn state in ticks; cook() and burn() are the fractions done / left.
    public record Progress(int cookTicks, int cookTotal, int burnTicks, int burnTotal) {
        public Progress {
            if (cookTicks < 0 || cookTotal < 0 || burnTicks < 0 || burnTotal < 0) {
                throw new IllegalArgumentException("Negative cooking progress");
            }
        }

        public float cook() {
            return this.cookTotal == 0 ? 0.0F : Math.min(1.0F, this.cookTicks / (float) this.cookTotal);
        }

        public float burn() {
            return this.burnTotal == 0 ? 0.0F : Math.min(1.0F, this.burnTicks / (float) this.burnTotal);
        }
    }

    /// Per recipe id, the "to_button_id"s its scene cell may send.
    public record RecipeActionScope(Map<Integer, Set<String>> actions) {
        public RecipeActionScope {
            final Map<Integer, Set<String>> copy = new HashMap<>();
            actions.forEach((id, buttons) -> copy.put(id, Set.copyOf(buttons)));
            actions = Map.copyOf(copy);
        }
    }
}
