/*
 * Holds the client state of one native cooking menu: the latest server message, its compiled UI
 * program, recipe preview stacks, progress and the locally chosen recipe. Every visible change
 * bumps a revision counter so renderers know when to resolve again. A full message replaces
 * everything through replace(), while progress packets change only progress, gated by a data
 * revision. Sending actions, handling results and expiry are delegated to NativeCookingActions.
 * resolve() merges preview item values into each catalog recipe, puts the local selection into the
 * book, runs the program into a scene and reports the resulting action scope back to the action
 * tracker.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.model.NativeCookingActionResult;
import net.raphimc.viabedrock.api.model.NativeCookingMessage;
import net.raphimc.viabedrock.api.model.NativeCookingProgress;
import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeCookingPresentation implements NativeInventoryPresentation {

    private final NativeCookingActions actions;
    private NativeCookingMessage message;
    private CookingUi program;
    private CookingUi.MenuView view;
    private Map<Integer, ItemStack> recipes;
    private CookingUi.Progress progress;
    private CookingUi.Selection selection;
    /**
     * Starts at -1 so that the first progress packet for a message, with data revision 0 or above,
     * is accepted.
     */
    private long dataRevision = -1L;
    /**
     * Rises on each message, progress update and selection change, and is exposed through
     * revision().
     */
    private long revision;

    NativeCookingPresentation(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        this(message, recipes, System::nanoTime);
    }

    NativeCookingPresentation(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes, final LongSupplier clock) {
        // replace runs before the action tracker exists, so a malformed first message throws
        // before any tracker is created.
        this.replace(message, recipes);
        this.actions = new NativeCookingActions(message, clock);
    }

    boolean update(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        // An in-place update needs the same menu and sequence, a strictly newer updateSequence and
        // the same family; for example, updateSequence 4 after 4 is rejected and state is left
        // untouched.
        if (
                message.menuId() != this.message.menuId()
                        || message.sequence() != this.message.sequence()
                        || message.updateSequence() <= this.message.updateSequence()
                        || message.view().family() != this.view.family()
        ) {
            return false;
        }
        this.replace(message, recipes);
        this.actions.update(message);
        return true;
    }

    private void replace(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        // The previews must cover exactly the message's recipe ids, each with a non-empty stack;
        // otherwise the call throws before any field is changed.
        if (!recipes.keySet().equals(message.recipeItems().keySet()) || recipes.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Cooking previews differ from the authoritative catalog");
        }
        // Parsing happens before any assignment, so a program that fails to parse leaves the
        // previous state intact.
        final var program = CookingUi.fromProgram(JsonParser.parseString(message.program()).getAsJsonObject());
        final var view = message.view();
        final var copies = new HashMap<Integer, ItemStack>();
        recipes.forEach((id, item) -> copies.put(id, item.copy()));
        // The selection is taken from the server only on the first message or when the server's
        // selection changes, so a local pick survives updates that repeat the same server
        // selection.
        if (this.view == null || !this.view.book().selection().equals(view.book().selection())) {
            this.selection = view.book().selection();
        }
        this.message = message;
        this.program = program;
        this.view = view;
        this.recipes = Map.copyOf(copies);
        this.progress = view.progress();
        // Each message opens a new progress stream, so the data revision resets and older progress
        // cannot apply.
        this.dataRevision = -1L;
        this.revision++;
    }

    boolean update(final NativeCookingProgress update) {
        // Progress must match the current menu, sequence and updateSequence and carry a strictly
        // greater data revision; for example, after revision 7 a repeated 7 is dropped.
        if (update.menuId() != this.message.menuId() || update.sequence() != this.message.sequence() || update.updateSequence() != this.message.updateSequence() || update.dataRevision() <= this.dataRevision) {
            return false;
        }
        this.progress = update.progress();
        this.dataRevision = update.dataRevision();
        this.revision++;
        return true;
    }

    NativeCookingMessage message() {
        return this.message;
    }

    boolean select(final String collection, final int index) {
        final var selected = new CookingUi.Selection(collection, index);
        // Selecting the entry that is already chosen returns false and leaves the revision alone,
        // so no redraw is requested.
        if (selected.equals(this.selection)) return false;
        this.selection = selected;
        this.revision++;
        return true;
    }

    boolean deselect(final String collection, final int index) {
        // Clears only if this entry is the one selected; the empty collection with index -1 is the
        // no-selection value, also used by tabChanged.
        if (!this.selection.equals(new CookingUi.Selection(collection, index))) return false;
        return this.select("", -1);
    }

    void tabChanged() {
        // Unlike select, this always bumps the revision, even if nothing was selected.
        this.selection = new CookingUi.Selection("", -1);
        this.revision++;
    }

    boolean idle() {
        return this.actions.idle();
    }

    boolean forcedRecipeBookLayout() {
        return view.book().forcedRecipeBookLayout();
    }

    boolean action(
            final int recipe,
            final NativeCookingAction.Mode mode,
            final int controllerMode,
            final int phase,
            final Consumer<NativeCookingAction> sender
    ) {
        return this.actions.send(recipe, mode, controllerMode, phase, sender);
    }

    boolean result(final NativeCookingActionResult result) {
        return this.actions.result(result);
    }

    boolean expired() {
        return this.actions.expired();
    }

    void retire() {
        this.actions.retire();
    }

    boolean cancel(final Consumer<NativeCookingAction> sender) {
        return this.actions.cancel(sender);
    }

    @Override
    public long revision() {
        return this.revision;
    }

    @Override
    public Frame resolve(
            final int menuId,
            final String title,
            final List<ContainerUi.Slot> slots,
            final Map<String, JsonElement> cursor,
            final Boolean showTags
    ) {
        if (menuId != this.message.menuId()) {
            throw new IllegalArgumentException("Cooking view belongs to another menu");
        }
        final var source = this.view.book();
        final var catalog = source.catalog().stream()
                .map(recipe -> {
                    // Values derived from the item go in first, so the recipe's own presentation
                    // values override any matching keys.
                    final var values = new HashMap<String, JsonElement>(NativeInventoryItemPresentation.values(this.recipes.get(recipe.id()), false, showTags));
                    values.putAll(recipe.presentation());
                    return new CookingUi.Recipe(recipe.id(), recipe.uniqueId(), recipe.priority(), recipe.unlocked(), recipe.outputName(), recipe.evaluation(), values);
                })
                .toList();
        // Copies the server book field for field, except for two: the selection becomes the local
        // one and the catalog becomes the enriched one.
        final var book = new CookingUi.Book(
                source.layout(),
                source.forcedRecipeBookLayout(),
                source.tab(),
                source.filtering(),
                source.foodCount(),
                source.itemCount(),
                source.blockCount(),
                source.tabLabel(),
                source.searchText(),
                this.selection,
                catalog,
                source.visibleRecipes()
        );
        final JsonObject scene = this.program.resolve(new CookingUi.MenuView(menuId, this.view.family(), this.view.title(), slots, cursor, this.progress, book));
        final var scope = CookingUi.actionScope(scene, book);
        // Tells the tracker which actions this frame offers, tied to the current message, before
        // the frame is returned.
        this.actions.presented(this.message, scope);
        return new Frame(scene, 3, this.recipes, scope);
    }

}
