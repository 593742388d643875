/*
 * Replacement of extended ViaBedrock's ContainerUi, written from the mod's calls: the program of a native Bedrock
 * container screen and its resolution against the open menu. A plain version: the program holds the scene itself.
 *
 * Program format: {"scene": {"format": 1, "root": {...}}, "templates": {"<name>": {node}}?, "kind": "<kind name>"?}
 * (plus the keys the mod reads itself, e.g. "condition_title", "native_actions", "awaiting_contents"). With "kind"
 * (e.g. "chest_3_rows") the program only resolves views of that kind; resolve() returns null for others.
 *
 * resolve(view) returns a copy of the scene with the view bound in (binding rules: UiScenes):
 * - everywhere: "#title_text", "#menu_id", "#container_data_<i>" (the kind's data values; for the brewing stand also
 *   "#brewing_progress" and "#brewing_fuel", fractions 0..1) and the cursor item's values ("#selected_item_*", ...);
 * - a node with "collection" and "collection_index" is a slot cell; it and its descendants get "inventory_slot" (the
 *   menu slot) and also bind that slot's item values ("#item_*", "#inventory_stack_count", "#hover_text", ...) and
 *   "#collection_index". Collections: "container_items" (the kind's container slots), "inventory_items" (the 27 main
 *   inventory slots, menu slots n..n+26), "hotbar_items" (9, menu slots n+27..n+35) and
 *   "combined_hotbar_and_inventory_items" (36, hotbar first as Bedrock orders it), n = the kind's container slots.
 * - template grids over those collections are filled with one cell per slot.
 * actionScope(scene, n) reads the resolved scene: the slots of shown nodes with an "inventory_actions" mapping to
 * "button.container_auto_place_one" are the server-action slots (subset mode when there is at least one); every
 * "inventory_slot" of a shown node is a referenced slot.
 */
package net.raphimc.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ContainerUi {
    static final int PLAYER_SLOTS = 36;
    private static final String AUTO_PLACE = "button.container_auto_place_one";

    private final JsonObject scene;
    private final JsonObject templates;
    private final Kind kind;

    private ContainerUi(final JsonObject scene, final JsonObject templates, final Kind kind) {
        this.scene = scene;
        this.templates = templates;
        this.kind = kind;
    }

    public static ContainerUi fromProgram(final JsonObject program) {
        final String kind = UiScenes.string(program, "kind", "");
        return new ContainerUi(UiScenes.scene(program, "scene"), UiScenes.templates(program),
                kind.isEmpty() ? null : Kind.valueOf(kind.toUpperCase(Locale.ROOT)));
    }

    /// The scene for this view, or null when the program is for another container kind.
    public JsonObject resolve(final MenuView view) {
        if (this.kind != null && this.kind != view.kind()) {
            return null;
        }
        view.kind().validateData(view.data());
        final Map<String, JsonElement> bag = new HashMap<>(view.cursor());
        bag.put("#title_text", new JsonPrimitive(view.title()));
        bag.put("#menu_id", new JsonPrimitive(view.menuId()));
        for (int index = 0; index < view.data().size(); index++) {
            bag.put("#container_data_" + index, new JsonPrimitive(view.data().get(index)));
        }
        if (view.kind() == Kind.BREWING_STAND) {
            // Brewing counts down from 400 ticks; fuel holds up to 20 uses.
            final int brewing = view.data().get(0);
            bag.put("#brewing_progress", new JsonPrimitive(brewing == 0 ? 0.0F : 1.0F - brewing / 400.0F));
            bag.put("#brewing_fuel", new JsonPrimitive(view.data().get(1) / 20.0F));
        }
        final Map<Integer, Slot> slots = new HashMap<>();
        for (final Slot slot : view.slots()) {
            slots.put(slot.index(), slot);
        }
        final JsonObject resolved = this.scene.deepCopy();
        this.resolveNode(resolved.getAsJsonObject("root"), bag, -1, view.kind().containerSlots(), slots);
        return resolved;
    }

    private void resolveNode(final JsonObject node, final Map<String, JsonElement> bag, final int inherited,
                             final int containerSlots, final Map<Integer, Slot> slots) {
        Map<String, JsonElement> local = bag;
        int slot = inherited;
        if (node.has("collection") && node.has("collection_index")) {
            final int cell = collectionSlot(UiScenes.string(node, "collection", ""),
                    UiScenes.integer(node, "collection_index", -1), containerSlots);
            if (cell >= 0) {
                slot = cell;
                local = new HashMap<>(bag);
                final Slot item = slots.get(cell);
                if (item != null) {
                    local.putAll(item.presentation());
                }
                local.put("#collection_index", node.get("collection_index").deepCopy());
            }
        }
        if (slot >= 0 && !node.has("inventory_slot")) {
            node.addProperty("inventory_slot", slot);
        }
        UiScenes.bind(node, local);
        final String collection = UiScenes.string(node, "collection_name", "");
        final int size = collectionSize(collection, containerSlots);
        if (size >= 0) {
            UiScenes.expand(node, this.templates, size);
        }
        for (final JsonObject child : UiScenes.children(node)) {
            this.resolveNode(child, local, slot, containerSlots, slots);
        }
    }

    /// The menu slot of a Bedrock collection item, or -1 for a collection that is not a container/inventory one.
    static int collectionSlot(final String collection, final int index, final int containerSlots) {
        final int size = collectionSize(collection, containerSlots);
        if (size < 0) {
            return -1;
        }
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("Collection index " + index + " outside " + collection);
        }
        return switch (collection) {
            case "container_items" -> index;
            case "inventory_items" -> containerSlots + index;
            case "hotbar_items" -> containerSlots + 27 + index;
            default -> index < 9 ? containerSlots + 27 + index : containerSlots + index - 9;
        };
    }

    static int collectionSize(final String collection, final int containerSlots) {
        return switch (collection) {
            case "container_items" -> containerSlots;
            case "inventory_items" -> 27;
            case "hotbar_items" -> 9;
            case "combined_hotbar_and_inventory_items" -> PLAYER_SLOTS;
            default -> -1;
        };
    }

    /// The slots a resolved scene lets the server act on, and every slot it shows.
    public static ActionScope actionScope(final JsonObject scene, final int containerSlots) {
        final Set<Integer> actionable = new HashSet<>();
        final Set<Integer> referenced = new HashSet<>();
        collectSlots(scene.getAsJsonObject("root"), containerSlots + PLAYER_SLOTS, actionable, referenced);
        return new ActionScope(!actionable.isEmpty(), actionable, referenced);
    }

    private static void collectSlots(final JsonObject node, final int slotCount, final Set<Integer> actionable,
                                     final Set<Integer> referenced) {
        if (!UiScenes.shown(node)) {
            return;
        }
        if (node.has("inventory_slot")) {
            final int slot = UiScenes.integer(node, "inventory_slot", -1);
            if (slot < 0 || slot >= slotCount) {
                throw new IllegalArgumentException("Scene slot " + slot + " outside the menu");
            }
            referenced.add(slot);
            if (node.has("inventory_actions") && autoPlaces(node.get("inventory_actions"))) {
                actionable.add(slot);
            }
        }
        for (final JsonObject child : UiScenes.children(node)) {
            collectSlots(child, slotCount, actionable, referenced);
        }
    }

    private static boolean autoPlaces(final JsonElement actions) {
        if (!actions.isJsonArray()) {
            throw new IllegalArgumentException("inventory_actions must be an array");
        }
        for (final JsonElement element : (JsonArray) actions) {
            if (element.isJsonObject() && !UiScenes.flag(element.getAsJsonObject(), "ignored", false)
                    && UiScenes.string(element.getAsJsonObject(), "to_button_id", "").equals(AUTO_PLACE)) {
                return true;
            }
        }
        return false;
    }

    /// The container kinds with a native screen, with their container slot count and data value limits.
    public enum Kind {
        CHEST_3_ROWS(27),
        CHEST_6_ROWS(54),
        ENDER_CHEST(27),
        BARREL(27),
        SHULKER_BOX(27),
        HOPPER(5),
        // data: brewing ticks left (0..400), fuel uses (0..20)
        BREWING_STAND(5, 400, 20),
        DISPENSER(9),
        DROPPER(9);

        private final int containerSlots;
        private final int[] dataLimits;

        Kind(final int containerSlots, final int... dataLimits) {
            this.containerSlots = containerSlots;
            this.dataLimits = dataLimits;
        }

        public int containerSlots() {
            return this.containerSlots;
        }

        /// Rejects data values this kind does not have or that lie outside their range.
        public void validateData(final List<Integer> data) {
            if (data == null || data.size() != this.dataLimits.length) {
                throw new IllegalArgumentException(this + " has " + this.dataLimits.length + " data values");
            }
            for (int index = 0; index < data.size(); index++) {
                final Integer value = data.get(index);
                if (value == null || value < 0 || value > this.dataLimits[index]) {
                    throw new IllegalArgumentException(this + " data value " + index + " out of range");
                }
            }
        }
    }

    /// A menu slot and its item's bound values.
    public record Slot(int index, Map<String, JsonElement> presentation) {
        public Slot {
            presentation = Map.copyOf(presentation);
        }
    }

    public record MenuView(int menuId, Kind kind, String title, List<Slot> slots, Map<String, JsonElement> cursor,
                           List<Integer> data) {
        public MenuView {
            slots = List.copyOf(slots);
            cursor = Map.copyOf(cursor);
            data = List.copyOf(data);
        }
    }

    /// subset: the scene lets the server act on its slots; slots: those slots; referencedSlots: every slot it shows.
    public record ActionScope(boolean subset, Set<Integer> slots, Set<Integer> referencedSlots) {
        public ActionScope {
            slots = Set.copyOf(slots);
            referencedSlots = Set.copyOf(referencedSlots);
        }
    }
}
