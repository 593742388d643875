/*
 * Draws a container menu as a Bedrock-style UI scene instead of the ordinary container screen,
 * while sharing that screen's menu and falling back to it when anything goes wrong. refresh
 * resolves the presentation into a scene, checks it for features it cannot handle, and lays it out
 * into draw boxes and slot hit-test geometry; extractContents draws those boxes each frame. Mouse
 * and keyboard handlers hit-test that geometry, feed cooking presentations through
 * NativeContainerInput, and send native actions to the server once activation is accepted.
 * containerTick polls for item, tag, image and presentation changes and for timeouts. Any
 * RuntimeException from refreshing, drawing or preference handling ends in fallback, which retires
 * native state and restores the ordinary screen.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;
import com.viaversion.viafabricplus.injection.access.core.IConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.api.model.NativeContainerAction;
import net.raphimc.viabedrock.api.model.NativeContainerData;
import net.raphimc.viabedrock.api.model.NativeContainerStatus;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;
import net.raphimc.viabedrock.protocol.storage.GameRulesStorage;

public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu>
        implements NativeUiScreen {
    /**
     * Custom renderer names accepted by NativeUiScene.parse in refresh; extractContents and
     * refresh pick their drawing or checks by these same names.
     */
    static final Set<String> RENDERERS = Set.of(
            "inventory_item_renderer", "hover_text_renderer", "progress_bar_renderer", "flying_item_renderer",
            "live_horse_renderer", "live_player_renderer");
    /**
     * Connection this screen belongs to: updateData and activationResult ignore messages from any
     * other listener, and fallback restores the ordinary screen only while the client still uses
     * it.
     */
    private final ClientPacketListener owner;
    /**
     * Screen whose menu this one shares through super(ordinary.getMenu()); fallback puts it back
     * in place.
     */
    private final AbstractContainerScreen<?> ordinary;
    private final NativeInventoryPresentation presentation;
    /**
     * When false, refresh uses an empty non-subset action scope, so slot clicks go through the
     * vanilla slotClicked path and no activation is sent.
     */
    private final boolean nativeActions;
    /**
     * Must match the sequence of incoming data and status messages, and is sent with every native
     * action.
     */
    private final long sequence;
    /**
     * Defaults to System.nanoTime; the 10_000_000_000L preference timeout in containerTick reads
     * it as nanoseconds, i.e. ten seconds.
     */
    private final LongSupplier clock;
    /**
     * Tells whether this screen still owns the current menu; almost every entry point checks it
     * first and does nothing, or returns false, once it fails.
     */
    private final BooleanSupplier currentOwner;
    /**
     * Non-subset empty scope until refresh computes the real one; subset mode swallows vanilla
     * clicks, drags and releases.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    /**
     * activated becomes true only after the server accepts ACTIVATE; activationPending spans the
     * wait, and activationTicks counts containerTick calls toward the 100-tick timeout.
     */
    private boolean activated;
    private boolean activationPending;
    private int activationTicks;
    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private NativeUiScene.Node scene;
    private NativeUiAnimationLifecycle lifecycle;
    /**
     * Clock reading at the first refresh; animationTime measures from here, so the entrance
     * animation starts at time 0.
     */
    private long animationStarted;
    /**
     * Revisions seen at the last layout; extractContents lays out again when either has moved on.
     */
    private long layoutRevision;
    private long nativeInputRevision;
    private NativeUiLayout.Box root;
    private NativeContainerGeometry geometry;
    private List<NativeUiPresentation.Draw> draws = List.of();
    /**
     * Presentation revision seen at the last refresh; containerTick compares it to detect a new
     * frame.
     */
    private long previousPresentationRevision = -1L;
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    private Map<Integer, Set<String>> recipeActions = Map.of();
    private long cookingUpdate = -1L;
    /**
     * Mouse buttons whose press was swallowed (waiting for a preference, recipe press, or while
     * another button was captured); their drags and releases are swallowed too.
     */
    private final Set<Integer> capturedButtons = new HashSet<>();
    /**
     * Mouse buttons whose press was handled by native components or a preference control; their
     * drag and release are swallowed.
     */
    private final Set<Integer> nativeButtons = new HashSet<>();
    /**
     * revealFocus is handed in as a callback so focus changes can scroll and lay out this screen.
     */
    private final NativeContainerInput nativeInput = new NativeContainerInput(this::revealFocus);
    /**
     * Set when a confirmation key is pressed on a cooking screen, so the matching keyReleased
     * reports the release as consumed.
     */
    private boolean keyboardPressed;
    /**
     * Buttons whose release was already consumed; further releases of them are swallowed until
     * mouseClicked sees a new press.
     */
    private final Set<Integer> consumedReleases = new HashSet<>();
    /**
     * Recipe action sent with phase 0 and still awaiting its phase 2 on release; button -1 marks a
     * keyboard press.
     */
    private RecipePress recipePress;
    /**
     * Furnace option change sent to the server and not yet confirmed; while set,
     * waitingForPreference blocks most input.
     */
    private PreferenceChange preferenceChange;

    /**
     * Identity comparison, so only this exact presentation object counts.
     */
    boolean presents(final NativeCookingPresentation candidate) {
        return presentation == candidate;
    }

    AbstractContainerScreen<?> original() {
        return ordinary;
    }

    /**
     * Copies of every slot stack taken at the last refresh, used to detect changes in
     * containerTick and to start item flights.
     */
    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    /**
     * Guards fallback so it runs once; it is never reset.
     */
    private boolean fallingBack;
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private final NativeInventoryFlights flights = new NativeInventoryFlights();
    /**
     * Per-frame slot index to stack and count text, filled by nativeDecorations while item() draws
     * a slot and read by count() and progress().
     */
    private final Map<Integer, Preview> previews = new HashMap<>();
    /**
     * Slot index to on-screen position and scale of its first collection box, used by flights as
     * start and end points.
     */
    private final Map<Integer, NativeInventoryFlights.Anchor> anchors = new HashMap<>();
    /**
     * First flying_item_renderer node found in the layout; only this node draws the flying items,
     * so they are drawn once per frame.
     */
    private NativeUiScene.Node flightOwner;
    /**
     * Nodes flagged follows_cursor and all their descendants; extractContents skips them.
     * Identity-based because nodes are compared by reference.
     */
    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Non-null only while item() draws a slot, so nativeDecorations can attribute what it receives
     * to that slot.
     */
    private Slot drawingSlot;
    private long imageRevision;
    /**
     * Value of the showTags game rule at the last refresh, or null when it cannot be read;
     * containerTick refreshes when it changes.
     */
    private Boolean showTags;

    /**
     * Uses System.nanoTime as the animation and timeout clock.
     */
    BedrockNativeContainerScreen(final ClientPacketListener owner, final AbstractContainerScreen<?> ordinary,
                                 final Inventory inventory, final Component title, final ContainerUi program, final ContainerUi.Kind kind,
                                 final boolean nativeActions, final long sequence, final List<Integer> data) {
        this(owner, ordinary, inventory, title, program, kind, nativeActions, sequence, data,
                System::nanoTime);
    }

    /**
     * Wraps the UI program, kind and data list into a NativeContainerPresentation.
     */
    BedrockNativeContainerScreen(final ClientPacketListener owner, final AbstractContainerScreen<?> ordinary,
                                 final Inventory inventory, final Component title, final ContainerUi program, final ContainerUi.Kind kind,
                                 final boolean nativeActions, final long sequence, final List<Integer> data, final LongSupplier clock) {
        this(owner, ordinary, inventory, title, new NativeContainerPresentation(program, kind, data),
                nativeActions, sequence, clock);
    }

    /**
     * Ownership is checked against BedrockNativeContainers for the ordinary screen's menu.
     */
    BedrockNativeContainerScreen(final ClientPacketListener owner, final AbstractContainerScreen<?> ordinary,
                                 final Inventory inventory, final Component title, final NativeInventoryPresentation presentation,
                                 final boolean nativeActions, final long sequence, final LongSupplier clock) {
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock,
                () -> BedrockNativeContainers.current(owner, ordinary.getMenu()));
    }

    /**
     * Takes over the ordinary screen's menu; nothing is laid out until init or prepare builds a
     * renderer and refreshes.
     */
    BedrockNativeContainerScreen(final ClientPacketListener owner, final AbstractContainerScreen<?> ordinary,
                                 final Inventory inventory, final Component title, final NativeInventoryPresentation presentation,
                                 final boolean nativeActions, final long sequence, final LongSupplier clock,
                                 final BooleanSupplier currentOwner) {
        super(ordinary.getMenu(), inventory, title);
        this.ordinary = ordinary;
        this.owner = owner;
        this.presentation = presentation;
        this.nativeActions = nativeActions;
        this.sequence = sequence;
        this.clock = clock;
        this.currentOwner = currentOwner;
    }

    /**
     * Applies a data update only when it comes from the same connection, the screen still owns the
     * menu, menu id and sequence match, and the presentation is a NativeContainerPresentation of
     * the same kind; returns whether it was applied.
     */
    boolean updateData(final ClientPacketListener owner, final NativeContainerData update) {
        if (owner != this.owner || !current() || update.menuId() != this.menu.containerId || update.sequence() != this.sequence
                || !(this.presentation instanceof final NativeContainerPresentation container)
                || update.kind() != container.kind()) {
            return false;
        }
        container.data(update.data());
        return true;
    }

    /**
     * Sets the size and builds a renderer without going through init, closing any earlier renderer
     * first; refresh throws if this screen no longer owns the menu.
     */
    void prepare(final Font font, final int width, final int height) {
        this.width = width;
        this.height = height;
        if (this.renderer != null) this.renderer.close();
        this.renderer = new NativeUiRenderer(font, this.images);
        this.refresh();
    }

    /**
     * Offsets are forced to zero so slot coordinates and scene layout share screen space; item()
     * cancels slot.x and slot.y with a translation.
     */
    @Override
    protected void init() {
        super.init();
        this.leftPos = 0;
        this.topPos = 0;
        if (this.renderer != null) this.renderer.close();
        this.renderer = new NativeUiRenderer(this.font, this.images);
        this.refresh();
    }

    private boolean current() {
        return this.currentOwner.getAsBoolean();
    }

    /**
     * Rebuilds the whole frame in this order: resolve presentation, compute action scope, parse
     * scene, start or carry on animations, lay out, check unsupported controls, update flights,
     * then snapshot state. Unsupported content throws; refreshSafely turns that into a fallback,
     * while init and prepare let it propagate.
     */
    private void refresh() {
        if (!this.current()) {
            throw new IllegalStateException("Native inventory no longer owns the current menu");
        }
        this.renderer.reset();
        this.showTags = showTags();
        // Slot entries follow menu.slots order, each with item values that depend on whether tags
        // are shown.
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (final var slot : this.menu.slots) {
            slots.add(new ContainerUi.Slot(slot.index,
                    NativeInventoryItemPresentation.values(slot.getItem(), false, this.showTags)));
        }
        final var frame = this.presentation.resolve(this.menu.containerId, this.title.getString(), slots,
                NativeInventoryItemPresentation.values(this.menu.getCarried(), true, this.showTags), this.showTags);
        final var resolved = frame.scene();
        this.recipePreviews = frame.recipes();
        this.recipeActions = frame.recipeActions().actions();
        this.cookingUpdate = this.presentation instanceof final NativeCookingPresentation cooking
                ? cooking.message().updateSequence() : -1L;
        this.actionScope = this.nativeActions ? ContainerUi.actionScope(resolved, frame.containerSlots())
                : new ContainerUi.ActionScope(false, Set.of(), Set.of());
        // Each slot the action scope refers to must carry a #hover_text entry, or refresh rejects
        // the screen.
        if (this.nativeActions) {
            for (final int slot : this.actionScope.referencedSlots())
                if (!slots.get(slot).presentation().containsKey("#hover_text")) {
                    throw new IllegalArgumentException("Unsupported native manual item description");
                }
        }
        this.scene = NativeUiScene.parse(resolved.toString(), RENDERERS).root();
        // Cooking screens cannot close when the player is hurt, so a scene asking for that is
        // rejected.
        if (this.presentation instanceof NativeCookingPresentation
                && this.scene.flag("close_on_player_hurt", false)) {
            throw new IllegalArgumentException("Unsupported native cooking player-hurt screen policy");
        }
        // The first refresh starts the clock and fires the entrance event at time 0; later
        // refreshes swap in the new root at the current animation time so running animations
        // continue.
        if (this.lifecycle == null) {
            this.animationStarted = this.clock.getAsLong();
            this.lifecycle = new NativeUiAnimationLifecycle(this.scene);
            this.lifecycle.animations().event(this.scene, "screen.entrance_push", 0L);
        } else {
            this.lifecycle.replaceRoot(this.scene, this.animationTime());
        }
        // Pointer at (-1, -1) so only the focused node counts as hovered during this layout.
        this.layout(this.animationTime(), -1.0D, -1.0D);
        for (final var draw : this.draws) {
            final var node = draw.box().node();
            // Cooking screens reject edit boxes and sliders, and reject button_mappings on nodes
            // other than buttons and toggles unless cooking navigation hosts them.
            if (this.presentation instanceof NativeCookingPresentation && (Set.of("edit_box", "slider", "slider_box").contains(node.type())
                    || !Set.of("button", "toggle").contains(node.type()) && node.properties().has("button_mappings")
                    && !NativeCookingNavigation.host(node))) {
                throw new IllegalArgumentException("Unsupported native cooking control");
            }
            // Every menu_ok mapping on a cooking screen must be one supportsKeyboardInput can
            // carry out.
            if (this.presentation instanceof NativeCookingPresentation)
                for (final var mapping : NativeUiInput.parse(node.properties()).mappings())
                    if (mapping.source() == NativeUiInput.symbol("button.menu_ok")
                            && !this.supportsKeyboardInput(node, mapping)) {
                        throw new IllegalArgumentException("Unsupported native cooking keyboard action");
                    }
            final var custom = node.string("renderer", "");
            if (custom.equals("inventory_item_renderer") && node.flag("disabled_filter_visible", false)) {
                throw new IllegalArgumentException("Unsupported native inactive-item filter");
            }
            // The quads are discarded; the call runs here so a progress bar that cannot be built
            // fails during refresh rather than while drawing.
            if (custom.equals("progress_bar_renderer")) NativeInventoryProgress.quads(draw.box(), draw.alpha(), 1.0F);
        }
        // No flights on the first refresh because there is no earlier snapshot; afterwards changed
        // slots fly between the current anchors.
        final var current = this.menu.slots.stream().map(slot -> slot.getItem().copy()).toList();
        if (!this.previous.isEmpty()) {
            this.flights.update(this.previous, current, this.anchors, this.clock.getAsLong());
        }
        this.previous = this.menu.slots.stream().map(slot -> slot.getItem().copy()).toList();
        this.previousCarried = this.menu.getCarried().copy();
        this.previousPresentationRevision = this.presentation.revision();
        this.imageRevision = this.images.revision();
        // Once the server has accepted a subset scope, a refresh that no longer yields a subset
        // scope is rejected.
        if (this.activated && !this.actionScope.subset()) {
            throw new IllegalArgumentException("Native inventory action scope changed");
        }
        if (this.presentation instanceof NativeCookingPresentation) this.nativeInput.initialize();
    }

    private long animationTime() {
        return this.clock.getAsLong() - this.animationStarted;
    }

    /**
     * Fires scrollbar.active on the scroll target and, for wheel and release, scrollbar.released
     * as well; does nothing when there is no target or no lifecycle yet.
     */
    private void scrollAnimation(final boolean released) {
        final var target = this.scroll.animationTarget();
        if (target == null || this.lifecycle == null) return;
        final long now = this.animationTime();
        this.lifecycle.animations().event(target, "scrollbar.active", now);
        if (released) this.lifecycle.animations().event(target, "scrollbar.released", now);
    }

    /**
     * Lays the scene out at the given animation time and pointer, then rebuilds everything derived
     * from the layout: draws, slot geometry, coverage checks, the follow-cursor set, flight
     * anchors and the revisions extractContents compares.
     */
    private void layout(final long now, final double pointerX, final double pointerY) {
        final var animations = this.lifecycle.animations();
        this.lifecycle.advance(now);
        if (this.presentation instanceof NativeCookingPresentation) this.nativeInput.prepare(this.scene);
        this.renderer.prepare(this.scene);
        this.root = new NativeUiLayout(this.renderer, animations).layout(this.scene, this.width,
                this.height, this.scroll.offsets(this.scene));
        // A box counts as hovered when it holds the keyboard focus or its visible bounds contain
        // the pointer.
        this.draws = NativeUiPresentation.draws(this.root,
                box -> box.node() == this.nativeInput.focused()
                        || box.visibleBounds().contains(pointerX, pointerY),
                node -> animations.opacityAt(node, now), this.nativeInput::hasButtonState);
        if (this.presentation instanceof NativeCookingPresentation)
            this.nativeInput.layout(this.root, this.draws, this.width, this.height);
        this.geometry = new NativeContainerGeometry(this.draws, this.menu.slots.size(),
                this.recipeActions, this.presentation instanceof NativeCookingPresentation);
        this.requireCoverage();
        this.vanillaCursor.clear();
        this.cursor(this.root, false);
        // Anchors and flight owner are cleared before the walk so nodes from the old layout never
        // linger.
        this.anchors.clear();
        this.flightOwner = null;
        this.anchors(this.root);
        this.layoutRevision = animations.layoutRevision();
        this.nativeInputRevision = this.nativeInput.visualRevision();
    }

    /**
     * Throws when a cooking screen has layout preference controls while the recipe-book layout is
     * forced, or preference controls while the connection cannot change furnace preferences.
     * Subset scopes need authored coverage of their slots plus supported mappings; otherwise every
     * menu slot must be covered.
     */
    private void requireCoverage() {
        if (this.presentation instanceof final NativeCookingPresentation cooking
                && this.geometry.hasLayoutPreferences() && cooking.forcedRecipeBookLayout()) {
            throw new IllegalArgumentException("Forced native recipe-book layout controls are unsupported");
        }
        if (this.geometry.hasPreferences()
                && !BedrockFurnacePreferences.available(this.owner.getConnection())) {
            throw new IllegalStateException("Native cooking preferences are unavailable");
        }
        if (this.actionScope.subset()) {
            this.geometry.requireAuthoredCoverage(this.actionScope.slots(), this.menu.slots.size());
            this.requireSubsetMappings();
        } else {
            this.geometry.requireComplete(this.menu.slots.size());
        }
    }

    /**
     * Only two kinds of inventory_actions mapping are allowed: any mapping to
     * container_slot_hovered, or a pressed mapping from menu_select or menu_ok to
     * container_auto_place_one (&& binds before ||). For example a menu_ok to auto_place_one
     * mapping of type pressed passes, but the same mapping with any other type throws.
     */
    private void requireSubsetMappings() {
        for (final var draw : this.draws) {
            if (!draw.box().node().properties().has("inventory_actions")) continue;
            for (final var value : draw.box().node().properties().getAsJsonArray("inventory_actions")) {
                final var mapping = value.getAsJsonObject();
                final var target = mapping.get("to_button_id").getAsString();
                if (target.equals("button.container_slot_hovered")
                        || target.equals("button.container_auto_place_one")
                        && mapping.get("mapping_type").getAsString().equals("pressed")
                        && Set.of("button.menu_select", "button.menu_ok").contains(
                        mapping.get("from_button_id").getAsString())) continue;
                throw new IllegalArgumentException("Unsupported native subset input mapping");
            }
        }
    }

    /**
     * Only screens with native actions and a subset scope ask the server to activate;
     * activationResult or the 100-tick timeout in containerTick ends the wait.
     */
    void activate() {
        if (!this.current() || !this.actionScope.subset() || !this.nativeActions) return;
        this.activationPending = true;
        this.activationTicks = 0;
        this.send(NativeContainerAction.Mode.ACTIVATE, -1);
    }

    /**
     * Ignored unless it matches this connection, the current menu and sequence while a request is
     * pending; a rejection falls back to the ordinary screen.
     */
    void activationResult(final ClientPacketListener owner, final NativeContainerStatus status) {
        if (owner != this.owner || !this.current() || !this.activationPending
                || status.menuId() != this.menu.containerId || status.sequence() != this.sequence) return;
        if (!status.accepted()) {
            this.fallback(new IllegalArgumentException("Server rejected native inventory action scope"));
            return;
        }
        this.activationPending = false;
        this.activated = true;
    }

    /**
     * Sends nothing once the screen has lost the menu; the menu state id goes with the action.
     */
    private void send(final NativeContainerAction.Mode mode, final int slot) {
        if (!this.current()) return;
        ClientPlayNetworking.send(new NativeContainerActionPayload(new NativeContainerAction(this.menu.containerId,
                this.sequence, this.menu.getStateId(), mode, slot)));
    }

    /**
     * Sends DEACTIVATE only if activation was requested; the finally block clears both flags even
     * if sending throws.
     */
    private void deactivate() {
        try {
            if (this.activated || this.activationPending) {
                this.send(NativeContainerAction.Mode.DEACTIVATE, -1);
            }
        } finally {
            this.activated = false;
            this.activationPending = false;
        }
    }

    /**
     * Returns null when the connection carries no Via user, the user has no game-rule storage, or
     * the rule is missing or not a Boolean.
     */
    private Boolean showTags() {
        if (!(this.owner.getConnection() instanceof final IConnection connection)) return null;
        final var user = connection.viaFabricPlus$getUserConnection();
        final var storage = user == null ? null : user.get(GameRulesStorage.class);
        final var rule = storage == null ? null : storage.getGameRule("showTags");
        return rule instanceof final Boolean value ? value : null;
    }

    /**
     * Runs per tick: a cooking screen that lost its menu falls back, while others just stop. Then
     * come the activation timeout, the preference timeout and the preference-availability check,
     * each of which falls back. Finally the screen refreshes if anything it shows has changed.
     */
    protected void containerTick() {
        if (!this.current()) {
            if (this.presentation instanceof NativeCookingPresentation) {
                this.fallback(new IllegalStateException("Native cooking presentation retired"));
            }
            return;
        }
        // activationTicks only grows while waiting, so the timeout is 100 ticks after activate.
        if (this.activationPending && ++this.activationTicks >= 100) {
            this.fallback(new IllegalStateException("Native inventory activation timed out"));
            return;
        }
        // preferenceChange is non-null whenever waitingForPreference returns true, so sentAt can
        // be read safely.
        if (this.waitingForPreference()
                && this.clock.getAsLong() - this.preferenceChange.sentAt >= 10_000_000_000L) {
            this.fallback(new IllegalStateException("Native cooking preference update timed out"));
            return;
        }
        if (this.geometry != null && this.geometry.hasPreferences()
                && !BedrockFurnacePreferences.available(this.owner.getConnection())) {
            this.fallback(new IllegalStateException("Native cooking preferences are unavailable"));
            return;
        }
        // Cheap checks first; the per-slot loop below stops at the first stack that differs.
        boolean changed = this.presentation.revision() != this.previousPresentationRevision
                || this.previous.size() != this.menu.slots.size()
                || !ItemStack.matches(this.previousCarried, this.menu.getCarried());
        for (int i = 0; !changed && i < this.previous.size(); ++i) {
            changed = !ItemStack.matches(this.previous.get(i), this.menu.slots.get(i).getItem());
        }
        if (changed || !Objects.equals(this.showTags, this.showTags())
                || this.images.revision() != this.imageRevision) this.refreshSafely();
    }

    /**
     * Turns any RuntimeException from refresh into a fallback instead of letting it escape the
     * caller.
     */
    private void refreshSafely() {
        try {
            this.refresh();
        } catch (final RuntimeException error) {
            this.fallback(error);
        }
    }

    /**
     * geometry.hovered gives -1 when no slot is under the point; inactive slots also yield null.
     */
    public Slot nativeHoveredSlot(final double x, final double y) {
        if (!this.current() || this.geometry == null) return null;
        final int index = this.geometry.hovered(x, y);
        return index >= 0 && this.menu.slots.get(index).isActive() ? this.menu.slots.get(index) : null;
    }

    /**
     * Hit-tests against native slot geometry instead of vanilla slot rectangles.
     */
    public boolean nativeIsHovering(final Slot slot, final double x, final double y) {
        return this.current() && this.geometry != null && this.geometry.contains(slot.index, x, y);
    }

    /**
     * Per frame: advance animations, lay out again only if a revision moved, rebuild draws and
     * geometry with the live mouse position, then draw boxes by layer. Any RuntimeException falls
     * back to the ordinary screen.
     */
    public void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                final float delta) {
        if (!this.current() || this.geometry == null) return;
        try {
            final long now = this.animationTime();
            this.lifecycle.advance(now);
            if (this.lifecycle.animations().layoutRevision() != this.layoutRevision
                    || this.nativeInput.visualRevision() != this.nativeInputRevision) {
                this.layout(now, mouseX, mouseY);
            }
            // Unlike layout, this hover test uses only the mouse, not the keyboard focus.
            this.draws = NativeUiPresentation.draws(this.root,
                    box -> box.visibleBounds().contains(mouseX, mouseY),
                    node -> this.lifecycle.animations().opacityAt(node, now), this.nativeInput::hasButtonState);
            if (this.presentation instanceof NativeCookingPresentation)
                this.nativeInput.layout(this.root, this.draws, this.width, this.height);
            this.geometry = new NativeContainerGeometry(this.draws, this.menu.slots.size(),
                    this.recipeActions, this.presentation instanceof NativeCookingPresentation);
            this.requireCoverage();
            this.hoveredSlot = this.nativeHoveredSlot(mouseX, mouseY);
            // Copy sorted by layer so draws keeps its original order; List.sort is stable, so
            // boxes on one layer keep their order.
            final var ordered = new ArrayList<>(this.draws);
            ordered.sort(Comparator.comparingDouble(draw -> draw.box().layer()));
            // Cleared before drawing, so count and durability boxes only see previews recorded by
            // item boxes drawn earlier this frame.
            this.previews.clear();
            for (final var draw : ordered) {
                final var box = draw.box();
                // Follow-cursor nodes, fully transparent boxes and zero-size boxes are skipped;
                // scissoring them would be empty or wrong.
                if (this.vanillaCursor.contains(box.node()) || draw.alpha() <= 0.0F
                        || box.visibleBounds().width() <= 0.0F
                        || box.visibleBounds().height() <= 0.0F) continue;
                // Labels clip to their own visible bounds; other boxes use their layout clip.
                final var clip = box.node().type().equals("label") ? box.visibleBounds() : box.clip();
                graphics.enableScissor(Math.round(clip.x()), Math.round(clip.y()),
                        Math.round(clip.x() + clip.width()), Math.round(clip.y() + clip.height()));
                try {
                    final var custom = box.node().string("renderer", "");
                    // inventory_count "slot" draws the slot's count text; "cursor" boxes draw
                    // nothing here.
                    if (box.node().string("inventory_count", "").equals("slot")) {
                        this.count(graphics, box, draw.alpha());
                    } else if (!box.node().string("inventory_count", "").equals("cursor")) {
                        if (custom.equals("inventory_item_renderer")) {
                            this.item(graphics, box, mouseX, mouseY, draw.alpha());
                        } else if (custom.equals("progress_bar_renderer")) {
                            this.progress(graphics, box, draw.alpha());
                        } else if (custom.equals("flying_item_renderer")
                                && box.node() == this.flightOwner) {
                            this.flying(graphics, draw.alpha());
                        } else if (box.node().type().equals("custom") && (custom.equals(
                                "live_horse_renderer") || custom.equals("live_player_renderer"))) {
                            this.renderer.portrait(graphics, box, mouseX, mouseY, delta, draw.alpha());
                        } else {
                            this.renderer.draw(graphics, draw, this.lifecycle.animations());
                        }
                    }
                } finally {
                    graphics.disableScissor();
                }
            }
        } catch (final RuntimeException error) {
            this.fallback(error);
        }
    }

    /**
     * Draws either a recipe preview or a real menu slot into the box. Items are drawn at 16 units,
     * so the pose scales by box size over 16; for example a 24 by 24 box scales by 1.5.
     */
    private void item(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final int mouseX, final int mouseY,
                      final float alpha) {
        if (box.node().flag("disabled_filter_visible", false)) {
            throw new IllegalArgumentException("Unsupported native inactive-item filter");
        }
        if (box.node().flag("inventory_cursor", false)) return;
        // Recipe boxes need a preview from the resolved frame; a missing one throws and leads to
        // fallback.
        if (box.node().properties().has("recipe_id")) {
            final var stack = this.recipePreviews.get(box.node().properties().get("recipe_id").getAsInt());
            if (stack == null) throw new IllegalArgumentException("Recipe item has no authoritative preview");
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemOpacity.extract((IBedrockGuiItemOpacity) graphics, alpha,
                        () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (!box.node().properties().has("inventory_slot")) {
            throw new IllegalArgumentException("Inventory item has no actual slot");
        }
        final var slot = this.menu.slots.get(box.node().properties().get("inventory_slot").getAsInt());
        this.drawingSlot = slot;
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(box.bounds().x(), box.bounds().y());
            graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
            // Vanilla extractSlot draws at the slot's own position; this translation moves that
            // point to the box origin.
            graphics.pose().translate(-slot.x, -slot.y);
            NativeInventoryItemOpacity.extract((IBedrockGuiItemOpacity) graphics, alpha,
                    () -> super.extractSlot(graphics, slot, mouseX, mouseY));
        } finally {
            graphics.pose().popMatrix();
            this.drawingSlot = null;
        }
    }

    /**
     * Records a copy of the stack and its count text for the slot item() is drawing; outside that
     * it does nothing.
     */
    public void nativeDecorations(final ItemStack stack, final String count) {
        if (this.drawingSlot != null) {
            this.previews.put(this.drawingSlot.index, new Preview(stack.copy(), count));
        }
    }

    /**
     * Uses the count text recorded this frame, else the slot's stack size when above 1; a stack of
     * 12 shows "12", a single item shows nothing.
     */
    private void count(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha) {
        final int slot = box.node().properties().get("inventory_slot").getAsInt();
        final var preview = this.previews.getOrDefault(slot,
                new Preview(this.menu.slots.get(slot).getItem(), null));
        final var count = preview.count != null ? preview.count
                : preview.stack.getCount() > 1 ? Integer.toString(preview.stack.getCount()) : "";
        if (count.isEmpty()) return;
        this.renderer.label(graphics, box, alpha, this.renderer.styled(box.node(), Component.literal(count)));
    }

    /**
     * For durability bars with a recorded preview, overrides visibility and amounts on a copy of
     * the node's properties: an item with 250 max damage and 50 damage gets current 200 of total
     * 250. Each quad is a 1 by 1 fill scaled to its bounds, so fractional sizes still draw.
     */
    private void progress(final GuiGraphicsExtractor graphics, NativeUiLayout.Box box, final float alpha) {
        final var bag = box.node().properties().getAsJsonObject("property_bag");
        if (bag != null && bag.has("is_durability") && bag.get("is_durability").getAsBoolean()
                && box.node().properties().has("inventory_slot")) {
            final var preview = this.previews.get(box.node().properties().get("inventory_slot").getAsInt());
            if (preview != null) {
                final var props = box.node().properties().deepCopy();
                props.addProperty("touch_progress_bar_visible",
                        preview.stack.isDamageableItem() && preview.stack.isDamaged());
                props.addProperty("progress_bar_total_amount", preview.stack.getMaxDamage());
                props.addProperty("progress_bar_current_amount",
                        preview.stack.getMaxDamage() - preview.stack.getDamageValue());
                final var node = new NativeUiScene.Node(box.node().name(), box.node().type(), props,
                        box.node().children(), box.node().action());
                box = new NativeUiLayout.Box(node, box.bounds(), box.clip(), box.content(),
                        box.scrollViewport(), box.layer(), box.children());
            }
        }
        for (final var quad : NativeInventoryProgress.quads(box, alpha,
                this.minecraft.getWindow().getGuiScale())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(quad.bounds().x(), quad.bounds().y());
                graphics.pose().scale(quad.bounds().width(), quad.bounds().height());
                graphics.fill(0, 0, 1, 1, quad.color().argb());
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Draws every flight frame at the current clock, each item scaled by its frame scale, with the
     * box alpha.
     */
    private void flying(final GuiGraphicsExtractor graphics, final float alpha) {
        for (final var frame : this.flights.frames(this.clock.getAsLong())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(frame.x(), frame.y());
                graphics.pose().scale(frame.scale(), frame.scale());
                NativeInventoryItemOpacity.extract((IBedrockGuiItemOpacity) graphics, alpha,
                        () -> graphics.item(frame.stack(), 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * A follows_cursor flag applies to the node and its whole subtree through the inherited
     * argument.
     */
    private void cursor(final NativeUiLayout.Box box, final boolean inherited) {
        final boolean cursor = inherited || box.node().flag("follows_cursor", false);
        if (cursor) this.vanillaCursor.add(box.node());
        for (final var child : box.children()) this.cursor(child, cursor);
    }

    /**
     * Depth-first walk: the first flying_item_renderer node owns flights, and putIfAbsent keeps
     * the first non-empty collection box per slot, with scale width over 16.
     */
    private void anchors(final NativeUiLayout.Box box) {
        final var node = box.node();
        if (this.flightOwner == null && node.string("renderer", "").equals("flying_item_renderer")) {
            this.flightOwner = node;
        }
        if (node.properties().has("inventory_slot") && node.properties().has("collection")
                && box.bounds().width() > 0.0F && box.bounds().height() > 0.0F) {
            this.anchors.putIfAbsent(node.properties().get("inventory_slot").getAsInt(),
                    new NativeInventoryFlights.Anchor(box.bounds().x(), box.bounds().y(),
                            box.bounds().width() / 16.0F));
        }
        for (final var child : box.children()) this.anchors(child);
    }

    /**
     * Subset scopes send native actions instead, so vanilla clicks are dropped; otherwise the
     * vanilla click runs and the screen refreshes to show the new stacks.
     */
    @Override
    protected void slotClicked(final Slot slot, final int index, final int button, final ContainerInput input) {
        if (!this.current()) return;
        if (this.actionScope.subset()) return;
        super.slotClicked(slot, index, button, input);
        this.refreshSafely();
    }

    /**
     * Left empty so no vanilla container background is drawn behind the scene.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
    }

    /**
     * Outside means outside the root layout box, or no layout yet.
     */
    protected boolean hasClickedOutside(final double x, final double y, final int left, final int top) {
        return this.root == null || !this.root.bounds().contains(x, y);
    }

    /**
     * Wheel input is swallowed while a preference change is pending; scroll areas that do not take
     * it pass it to vanilla.
     */
    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal,
                                 final double vertical) {
        if (!this.current()) return false;
        if (this.waitingForPreference()) return true;
        if (!this.scroll.wheel(this.root, x, y, horizontal, vertical)) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        this.scrollAnimation(true);
        this.refreshSafely();
        return true;
    }

    /**
     * Handles a press in priority order: cooking input, capture while waiting or while another
     * button is held, scrollbar, component events, close, preference controls, recipes, subset
     * slot actions, then vanilla.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!this.current()) return false;
        // A fresh press must not have its release swallowed by an earlier consumed release of the
        // same button.
        this.consumedReleases.remove(event.button());
        final var componentSource = source(event.button());
        NativeContainerInput.Result componentEvent = null;
        // Cooking screens feed pointer and button state to nativeInput before any early return so
        // its press tracking stays in step.
        if (this.presentation instanceof NativeCookingPresentation) {
            final var hover = this.nativeInput.pointer(event.x(), event.y(), 1, this.clock.getAsLong(),
                    this.componentEnabled());
            componentEvent = this.nativeInput.button(componentSource, true, 1, this.clock.getAsLong(),
                    this.componentEnabled());
            if (!this.waitingForPreference()) this.componentEvents(hover);
        }
        if (this.waitingForPreference()) {
            this.capturedButtons.add(event.button());
            return true;
        }
        // While any button is captured, more buttons are captured too, so their releases stay
        // paired.
        if (!this.capturedButtons.isEmpty()) {
            this.capturedButtons.add(event.button());
            return true;
        }
        if (event.button() == 1 && this.scroll.press(this.root, event.x(), event.y())) {
            this.scrollAnimation(false);
            this.refreshSafely();
            return true;
        }
        final var input = switch (event.button()) {
            case 1 -> "button.menu_select";
            case 3 -> "button.menu_secondary_select";
            default -> "";
        };
        if (componentEvent != null && this.componentEvents(componentEvent)) {
            this.nativeButtons.add(event.button());
            return true;
        }
        if (this.geometry.closes(event.x(), event.y(), input)) {
            this.onClose();
            return true;
        }
        final var preference = this.geometry.preference(event.x(), event.y());
        // Preference controls act through componentEvents; here the press is only marked as native
        // so its release is swallowed.
        if (preference != null) {
            this.nativeButtons.add(event.button());
            return true;
        }
        // A recipe press sends phase 0 now; if that succeeds, the release sends phase 2 through
        // recipePress.
        final var recipe = this.geometry.recipe(event.x(), event.y());
        if (recipe != null) {
            this.capturedButtons.add(event.button());
            final var mode = recipe.inputs().get(input);
            if (mode != null && BedrockNativeCooking.action(this.owner, this.menu, recipe.id(), mode, 0)) {
                this.recipePress = new RecipePress(event.button(), recipe.id(), mode);
            }
            return true;
        }
        // In subset mode only button 1 on an active, in-scope slot sends AUTO_PLACE_ONE, and only
        // after activation; every other press is swallowed.
        if (this.actionScope.subset()) {
            if (this.activated && event.button() == 1) {
                final int slot = this.geometry.hovered(event.x(), event.y());
                if (this.actionScope.slots().contains(slot) && this.menu.slots.get(slot).isActive()) {
                    this.send(NativeContainerAction.Mode.AUTO_PLACE_ONE, slot);
                }
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Maps mouse buttons to the input names the scene mappings use; other buttons map to an empty
     * string.
     */
    private static String source(final int button) {
        return switch (button) {
            case 1 -> "button.menu_select";
            case 3 -> "button.menu_secondary_select";
            default -> "";
        };
    }

    /**
     * Cooking screens update hover in nativeInput and, unless a preference change is pending, act
     * on the resulting events.
     */
    @Override
    public void mouseMoved(final double x, final double y) {
        if (this.current() && this.presentation instanceof NativeCookingPresentation) {
            final var result = this.nativeInput.pointer(x, y, 1, this.clock.getAsLong(),
                    this.componentEnabled());
            if (!this.waitingForPreference()) this.componentEvents(result);
        }
        super.mouseMoved(x, y);
    }

    /**
     * Components may act only on an idle cooking presentation with no pending preference and no
     * captured mouse button.
     */
    private boolean componentEnabled() {
        return this.presentation instanceof final NativeCookingPresentation cooking
                && cooking.idle() && !this.waitingForPreference() && this.capturedButtons.isEmpty();
    }

    /**
     * Folds component events into desired furnace options, starting from the current view. Toggle
     * changes go through changePreference; navigation applies only on an idle, enabled, current
     * screen whose update sequence matches the last refresh. Filter and slot hover events select
     * or deselect. Returns true only for preference or navigation events.
     */
    private boolean componentEvents(
            final NativeContainerInput.Result result) {
        if (!(this.presentation instanceof final NativeCookingPresentation cooking)) return false;
        final var message = cooking.message();
        final var initial = NativeCookingPreferenceControl.snapshot(message.view().family(),
                message.view().book());
        var desired = initial;
        var handled = false;
        for (final var event : result.events()) {
            // Only button phases 0 and 1 are acted on; others are skipped.
            if (event.button() != null && event.button().phase() != 0 && event.button().phase() != 1) {
                continue;
            }
            if (event.change() != null) {
                final var preference = NativeCookingPreferenceControl.parse(event.node());
                if (preference != null) {
                    desired = this.changePreference(preference, event.change(), desired);
                    handled = true;
                }
                continue;
            }
            if (NativeCookingNavigation.supports(event.button().target())) {
                if (cooking.idle() && this.nativeInput.enabled(event.node())
                        && message.updateSequence() == this.cookingUpdate
                        && Minecraft.getInstance().gui.screen() == this) {
                    final var transition = NativeCookingNavigation.transition(desired, message.view().book(),
                            event.button());
                    desired = transition.options();
                    if (transition.refresh()) cooking.tabChanged();
                }
                handled = true;
            } else if (event.button().target() == NativeUiInput.symbol("button.filter_toggle_hovered")
                    && event.button().pressed()) {
                cooking.select("filter_toggle", 0);
            } else if (event.button().target() == NativeUiInput.symbol("button.container_slot_hovered")) {
                final var collection = event.node().string("collection", "");
                if (event.button().pressed()) {
                    cooking.select(collection, event.collectionIndex());
                } else {
                    cooking.deselect(collection, event.collectionIndex());
                }
            }
        }
        // Recorded before sending so waitingForPreference blocks input from now on; if sending
        // fails, fallback's retireCooking clears it again.
        if (!desired.equals(initial)) {
            this.preferenceChange = new PreferenceChange(message.updateSequence(), this.clock.getAsLong(), desired);
            try {
                if (!BedrockFurnacePreferences.change(this.owner.getConnection(), desired))
                    throw new IllegalStateException("Unable to send native cooking preference");
            } catch (final RuntimeException error) {
                this.fallback(error);
            }
        }
        return handled;
    }

    /**
     * Returns the options unchanged unless the presentation is idle, this is the shown screen, the
     * update sequence matches the last refresh, and a layout control is not used while an item is
     * carried; errors fall back and also leave options unchanged.
     */
    private FurnaceOptions changePreference(final NativeCookingPreferenceControl control, final NativeUiToggle.Change change, final FurnaceOptions current) {
        if (!(this.presentation instanceof final NativeCookingPresentation cooking)) return current;
        if (!cooking.idle() || Minecraft.getInstance().gui.screen() != this
                || control.kind() == NativeCookingPreferenceControl.Kind.LAYOUT
                && !this.menu.getCarried().isEmpty()) return current;
        final var message = cooking.message();
        if (message.updateSequence() != this.cookingUpdate) return current;
        try {
            return control.options(current, message.view().book().forcedRecipeBookLayout(), change);
        } catch (final RuntimeException error) {
            this.fallback(error);
            return current;
        }
    }

    /**
     * Stays true until a message with a newer update sequence shows the expected tab, filtering
     * and layout. For example a change sent at update 7 expecting filtering on is cleared by
     * update 8 with filtering on; update 8 with filtering off keeps waiting until the ten-second
     * timeout.
     */
    private boolean waitingForPreference() {
        if (this.preferenceChange == null || !(this.presentation instanceof final NativeCookingPresentation cooking)) {
            return false;
        }
        final var message = cooking.message();
        final var book = message.view().book();
        final var expected = this.preferenceChange.expected;
        if (message.updateSequence() > this.preferenceChange.update && book.tab() == expected.leftTab()
                && book.filtering() == expected.filtering()
                && book.effectiveLayout() == expected.layout()) {
            this.preferenceChange = null;
            return false;
        }
        return true;
    }

    /**
     * Cooking drags are first treated as moves; captured and native buttons are swallowed even
     * when the screen no longer owns the menu.
     */
    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (this.presentation instanceof NativeCookingPresentation) {
            this.mouseMoved(event.x(), event.y());
        }
        if (this.capturedButtons.contains(event.button())
                || this.nativeButtons.contains(event.button())) return true;
        if (!this.current()) return false;
        if (event.button() == 1 && this.scroll.drag(this.root, event.x(), event.y())) {
            this.scrollAnimation(false);
            this.refreshSafely();
            return true;
        }
        return this.actionScope.subset() || super.mouseDragged(event, dx, dy);
    }

    /**
     * Releases are matched to how their press was taken: native and captured buttons are
     * swallowed, a captured recipe press sends its phase 2, and already consumed buttons stay
     * swallowed.
     */
    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (this.current() && this.presentation instanceof NativeCookingPresentation) {
            final var hover = this.nativeInput.pointer(event.x(), event.y(), 1, this.clock.getAsLong(),
                    this.componentEnabled());
            final var released = this.nativeInput.button(source(event.button()), false, 1,
                    this.clock.getAsLong(), this.componentEnabled());
            if (!this.waitingForPreference()) {
                this.componentEvents(hover);
                this.componentEvents(released);
            }
        }
        if (this.nativeButtons.remove(event.button())) {
            this.consumedReleases.add(event.button());
            return true;
        }
        if (this.capturedButtons.remove(event.button())) {
            this.consumedReleases.add(event.button());
            final var press = this.recipePress;
            if (press != null && press.button == event.button()) {
                this.recipePress = null;
                BedrockNativeCooking.action(this.owner, this.menu, press.recipe, press.mode, 2);
            }
            return true;
        }
        if (this.consumedReleases.contains(event.button())) return true;
        if (!this.current()) return false;
        if (event.button() == 1 && this.scroll.release()) {
            this.scrollAnimation(true);
            return true;
        }
        return this.actionScope.subset() || super.mouseReleased(event);
    }

    /**
     * While a preference change is pending, Escape closes and other keys only update nativeInput
     * with components disabled; every key is swallowed. Cooking screens route mapped keys
     * natively, subset screens close on Escape or the inventory key and swallow the rest, and
     * other screens use vanilla handling.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.current()) return false;
        if (this.waitingForPreference()) {
            if (event.isEscape()) {
                this.onClose();
            } else {
                final var source = keyboardSource(event.key());
                if (source != null) {
                    this.nativeInput.button(source, true, 1, this.clock.getAsLong(), false);
                }
                if (event.isConfirmation()) this.keyboardPressed = true;
            }
            return true;
        }
        if (this.presentation instanceof NativeCookingPresentation) {
            final var source = keyboardSource(event.key());
            if (source != null) {
                if (event.isConfirmation()) this.keyboardPressed = true;
                return this.keyboardInput(source, true);
            }
        }
        if (!this.actionScope.subset()) return super.keyPressed(event);
        if (event.isEscape() || this.minecraft.options.keyInventory.matches(event)) {
            this.onClose();
        }
        return true;
    }

    /**
     * Decides whether a keyboard mapping on a node can be carried out. Toggles, slot-hover and
     * cooking navigation are always supported; recipe nodes need the target among their recipe
     * actions, slot nodes only auto-place-one in native subset mode, and close commands only the
     * exit targets.
     */
    private boolean supportsKeyboardInput(final NativeUiScene.Node node, final NativeUiInput.Mapping mapping) {
        if (mapping.scope() == NativeUiInput.Scope.VIEW) {
            return NativeContainerInput.supportsViewTarget(mapping.target());
        }
        final int target = mapping.target();
        if (!node.type().equals("toggle")
                && target != NativeUiInput.symbol("button.container_slot_hovered")
                && !NativeCookingNavigation.supports(target)) {
            if (node.properties().has("recipe_id")) {
                final int recipe = node.properties().get("recipe_id").getAsInt();
                return this.recipeActions.getOrDefault(recipe, Set.of()).stream()
                        .anyMatch(action -> NativeUiInput.symbol(action) == target);
            }
            if (node.properties().has("inventory_slot")) {
                return this.nativeActions && this.actionScope.subset()
                        && target == NativeUiInput.symbol("button.container_auto_place_one");
            }
            return node.string("inventory_command", "").equals("close")
                    && (target == NativeUiInput.symbol("button.menu_exit")
                    || target == NativeUiInput.symbol("button.try_menu_exit"));
        }
        return true;
    }

    /**
     * After componentEvents, acts on recipe, auto-place and close events from phases 0 and 1,
     * mostly on transitions; returns true when anything was handled or nativeInput consumed the
     * input.
     */
    private boolean keyboardEvents(final NativeContainerInput.Result result) {
        var handled = this.componentEvents(result);
        for (final var event : result.events()) {
            final var button = event.button();
            if (button == null || button.phase() != 0 && button.phase() != 1) continue;
            final var node = event.node();
            if (node.properties().has("recipe_id")) {
                final int recipe = node.properties().get("recipe_id").getAsInt();
                // Finds the cooking action whose button symbol equals the target; it must also be
                // listed for this recipe.
                final var mode = Arrays.stream(NativeCookingAction.Mode.values())
                        .filter(candidate -> NativeUiInput.symbol(candidate.button()) == button.target())
                        .findFirst().orElse(null);
                if (mode != null && this.recipeActions.getOrDefault(recipe, Set.of()).contains(mode.button())) {
                    // Only one recipe press at a time; button -1 marks it as keyboard-driven so
                    // only keyReleased completes it.
                    if (button.transition() && this.recipePress == null && BedrockNativeCooking.action(
                            this.owner, this.menu, recipe, mode, 0)) {
                        this.recipePress = new RecipePress(-1, recipe, mode);
                    }
                    handled = true;
                }
            } else if (button.transition()
                    && button.target() == NativeUiInput.symbol("button.container_auto_place_one")
                    && node.properties().has("inventory_slot")) {
                final int slot = node.properties().get("inventory_slot").getAsInt();
                if (this.activated && this.actionScope.slots().contains(slot)
                        && this.menu.slots.get(slot).isActive()) {
                    this.send(NativeContainerAction.Mode.AUTO_PLACE_ONE, slot);
                }
                handled = true;
            } else if (button.transition()
                    && node.string("inventory_command", "").equals("close")
                    && (button.target() == NativeUiInput.symbol("button.menu_exit")
                    || button.target() == NativeUiInput.symbol("button.try_menu_exit"))) {
                this.onClose();
                handled = true;
            }
        }
        return handled || result.consumed();
    }

    /**
     * Keys not listed return null and fall through to non-native handling.
     */
    private static String keyboardSource(final int key) {
        return switch (key) {
            case 40, 44 -> "button.menu_ok";
            case 79 -> "button.menu_right";
            case 80 -> "button.menu_left";
            case 81 -> "button.menu_down";
            case 82 -> "button.menu_up";
            default -> null;
        };
    }

    /**
     * Counts as handled when events were acted on, focus moved, or nativeInput consumed the key;
     * events are not acted on while a preference change is pending.
     */
    private boolean keyboardInput(final String source, final boolean pressed) {
        final var previous = this.nativeInput.focused();
        final var result = this.nativeInput.button(source, pressed, 1, this.clock.getAsLong(),
                this.componentEnabled());
        final var handled = !this.waitingForPreference() && this.keyboardEvents(result);
        return handled || previous != this.nativeInput.focused() || result.consumed();
    }

    /**
     * Callback given to nativeInput: scrolls the focused node into view, animating the scrollbar
     * if it moved, then lays out again with no pointer.
     */
    private void revealFocus(final NativeUiScene.Node focused) {
        if (this.scroll.reveal(this.root, focused)) this.scrollAnimation(true);
        this.layout(this.animationTime(), -1.0D, -1.0D);
    }

    /**
     * On cooking screens a confirmation release completes a keyboard recipe press with phase 2 and
     * reports itself as consumed when its press was; other mapped keys return their own result.
     */
    @Override
    public boolean keyReleased(final KeyEvent event) {
        final var source = keyboardSource(event.key());
        if (this.current() && this.presentation instanceof NativeCookingPresentation && source != null) {
            final var handled = this.keyboardInput(source, false);
            if (!event.isConfirmation()) return handled;
            final var press = this.recipePress;
            if (press != null && press.button == -1) {
                this.recipePress = null;
                BedrockNativeCooking.action(this.owner, this.menu, press.recipe, press.mode, 2);
            }
            final boolean consumed = this.keyboardPressed;
            this.keyboardPressed = false;
            return consumed || handled;
        }
        return super.keyReleased(event);
    }

    /**
     * Runs once: deactivates, retires cooking state, logs, and puts back the ordinary screen only
     * if this screen is shown on the same live connection and the player still has this menu open.
     */
    void fallback(final RuntimeException error) {
        if (this.fallingBack) return;
        this.fallingBack = true;
        try {
            this.deactivate();
            this.retireCooking();
        } catch (final RuntimeException transportError) {
            // Adding an exception as suppressed to itself throws, so the same object is skipped.
            if (transportError != error) error.addSuppressed(transportError);
        } finally {
            ViaFabricPlusBedrock.impl().logger().warn(
                    "Unsupported native inventory presentation; retaining ordinary menu controls", error);
            final var client = Minecraft.getInstance();
            if (client.gui.screen() == this && client.getConnection() == this.owner
                    && this.owner.getConnection().isConnected() && client.player != null
                    && client.player.containerMenu == this.menu) {
                BedrockNativeContainers.replace(this.ordinary);
            }
        }
    }

    /**
     * Clears all press and preference tracking so no stale input outlives native handling, then
     * retires a cooking presentation.
     */
    private void retireCooking() {
        this.capturedButtons.clear();
        this.nativeButtons.clear();
        this.keyboardPressed = false;
        this.consumedReleases.clear();
        this.recipePress = null;
        this.preferenceChange = null;
        if (this.presentation instanceof final NativeCookingPresentation cooking) {
            BedrockNativeCooking.retire(this.owner, this.menu, cooking);
        }
    }

    /**
     * Releases the renderer and image resources.
     */
    void discard() {
        if (this.renderer != null) this.renderer.close();
        this.images.close();
    }

    /**
     * Nested finally blocks make discard and super.removed run even when retiring or discarding
     * throws; retire errors are only logged.
     */
    @Override
    public void removed() {
        try {
            this.deactivate();
            this.retireCooking();
        } catch (final RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Unable to retire native inventory activation", error);
        } finally {
            try {
                this.discard();
            } finally {
                super.removed();
            }
        }
    }

    /**
     * A null count means the stack's own count decides what is shown.
     */
    private record Preview(ItemStack stack, String count) {
    }

    /**
     * button is the mouse button of the press, or -1 for a keyboard press.
     */
    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }

    /**
     * update is the message sequence when the change was sent, sentAt the clock reading for the
     * timeout, and expected the options awaited.
     */
    private record PreferenceChange(long update, long sentAt, FurnaceOptions expected) {
    }
}
