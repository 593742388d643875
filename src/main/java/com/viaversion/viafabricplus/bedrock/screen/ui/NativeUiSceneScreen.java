/*
 * Presents a scene tree from a NativeUiController as a Minecraft screen, backing each interactive
 * node with an invisible vanilla button or edit box so clicks, keys, focus and narration use the
 * standard screen machinery. Each layout pass turns the scene into positioned boxes, indexes them
 * by node identity and moves the widgets onto them. Each frame advances animations, builds draw
 * entries, copies their enabled state and opacity onto the widgets, then draws every box under its
 * own scissor clip. Scroll offsets are kept per scrolling node and change through the wheel,
 * scrollbar drags, paging keys and revealing the focused control, and each change is followed by a
 * new layout. A scene refresh swaps in new node objects, so scroll offsets and focus history are
 * carried over through path-based keys, and runtime errors are passed to the controller.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * Screen bound to one controller; all node-keyed maps compare nodes by identity, so they go stale
 * whenever the scene is replaced.
 */
public final class NativeUiSceneScreen extends Screen implements NativeUiScreen {
    private final NativeUiController controller;
    /**
     * Replaced on every refreshScene with the controller's new root.
     */
    private NativeUiScene.Node scene;
    private final NativeUiImages images = new NativeUiImages();
    /**
     * Lifecycle and animations are rebuilt together with the scene, and animationStarted is the
     * nanoTime origin, so animation time restarts at zero after each reset.
     */
    private NativeUiAnimationLifecycle lifecycle;
    private NativeUiAnimations animations;
    private long animationStarted;
    /**
     * Scroll offset per scrolling node, defaulting to 0 when absent; it is cleared on refresh and
     * repopulated by scrollOffsets through name paths.
     */
    private final Map<NativeUiScene.Node, Float> scroll = new IdentityHashMap<>();
    private final NativeUiFocus.History focusHistory = new NativeUiFocus.History();
    /**
     * Both maps are rebuilt by reconcileWidgets and point from the current node to the widget that
     * stands in for it.
     */
    private final Map<NativeUiScene.Node, Action> actions = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, NativeInput> inputs = new IdentityHashMap<>();
    /**
     * Nodes whose input was enabled with positive layout bounds in the latest synchronize;
     * focusTargets reads this set instead of widget flags.
     */
    private final Set<NativeUiScene.Node> eligibleInputs = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Node to laid-out box from the latest layout, used by sliderHovered.
     */
    private final Map<NativeUiScene.Node, NativeUiLayout.Box> geometry = new IdentityHashMap<>();
    /**
     * Widgets cached by control path key, so a widget survives a refresh and keeps its text and
     * cursor state while its key stays the same.
     */
    private final Map<String, Action> actionWidgets = new HashMap<>();
    private final Map<String, NativeInput> inputWidgets = new HashMap<>();
    /**
     * Set by input responders when the controller reports that a text change needs a refresh; the
     * refresh runs on the next frame or after key and character handling.
     */
    private boolean refreshPending;
    private NativeUiRenderer renderer;
    private NativeUiLayout.Box root;
    private Drag drag;
    private InputDrag inputDrag;
    /**
     * Image revision last laid out; tick runs a new layout when the images report a different one.
     */
    private long imageRevision;
    /**
     * Last pointer position seen by extractRenderState, starting at -1,-1 before the first frame;
     * layout uses it for hover state.
     */
    private double pointerX = -1;
    private double pointerY = -1;

    /**
     * The title and first scene come from the controller, and animation time starts counting here.
     */
    public NativeUiSceneScreen(final NativeUiController controller) {
        super(NativeUiText.component(controller.title()));
        this.controller = controller;
        scene = controller.root();
        resetAnimations();
    }

    private void resetAnimations() {
        lifecycle = new NativeUiAnimationLifecycle(scene);
        animations = lifecycle.animations();
        animationStarted = System.nanoTime();
    }

    private long animationTime() {
        return System.nanoTime() - animationStarted;
    }

    /**
     * Wheel, key and reveal scrolling pass released true because they are single steps, while
     * scrollbar drags pass false and send the release event from mouseReleased.
     */
    private void scrollAnimation(final NativeUiScene.Node target, final boolean released) {
        final var now = animationTime();
        animations.event(target, "scrollbar.active", now);
        if (released) animations.event(target, "scrollbar.released", now);
    }

    public boolean controlledBy(final NativeUiController controller) {
        return this.controller == controller;
    }

    /**
     * Left empty so no default background is drawn beneath the scene.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                  final float delta) {
    }

    /**
     * Runs on open and on resize; drags are dropped because their boxes belong to the old
     * geometry, and layout must run first because reconcileWidgets walks root.
     */
    @Override
    protected void init() {
        drag = null;
        inputDrag = null;
        setDragging(false);
        layout();
        reconcileWidgets();
    }

    /**
     * Controls are reversed from tree order and then stably sorted by layer, highest first, so
     * within a layer later nodes come first. Layers A=0, B=1, C=0 in tree order give C,B,A after
     * reversing and B,C,A after sorting. Only widgets that are not already children are added, so
     * an existing widget keeps its place in the child list.
     */
    private void reconcileWidgets() {
        actions.clear();
        inputs.clear();
        final List<ControlBox> boxes = new ArrayList<>();
        controls(root, "", 0, boxes);
        Collections.reverse(boxes);
        boxes.sort(Comparator.<ControlBox>comparingDouble(control -> control.box.layer()).reversed());
        final Set<String> retainedActions = new HashSet<>();
        final Set<String> retainedInputs = new HashSet<>();
        for (final ControlBox control : boxes) {
            final NativeUiLayout.Box box = control.box;
            if (!box.node().interactive()) continue;
            // An edit_box with an input property becomes a text widget only when the controller
            // exposes inputs; enabled_newline picks the multiline kind, and because that flag is
            // part of the key, toggling it yields a new widget rather than reusing one of the
            // other kind.
            if (controller.inputs() != null && box.node().type().equals("edit_box") && box.node().properties().has("input")) {
                final NativeInput input = inputWidgets.computeIfAbsent(
                        control.key,
                        _id -> box.node().flag("enabled_newline", false) ? new MultilineInput(box) : new SingleLineInput(box)
                );
                // A reused widget is moved onto the new box, which may belong to a new node after
                // a refresh.
                input.place(box);
                if (!children().contains(input.widget())) this.addWidget(input.widget());
                inputs.put(box.node(), input);
                retainedInputs.add(control.key);
                continue;
            }
            final Action action = actionWidgets.computeIfAbsent(control.key, _id -> new Action(box));
            action.place(box);
            if (!children().contains(action)) this.addWidget(action);
            actions.put(box.node(), action);
            retainedActions.add(control.key);
        }
        // Cached widgets whose key was not seen in this pass are removed from the screen as well
        // as from the cache.
        inputWidgets.entrySet().removeIf(entry -> {
            if (retainedInputs.contains(entry.getKey())) return false;
            removeWidget(entry.getValue().widget());
            return true;
        });
        actionWidgets.entrySet().removeIf(entry -> {
            if (retainedActions.contains(entry.getKey())) return false;
            removeWidget(entry.getValue());
            return true;
        });
        // Flags are synchronized right away, with a pointer of -1,-1 for hover, so widgets are
        // consistent before the next frame; draws may run another layout if animations changed the
        // layout revision.
        synchronize(draws(-1, -1));
        // The controller receives only the action nodes that are currently visible and eligible.
        controller.validateResponseControls(actions.values().stream()
                .filter(action -> action.visible && action.eligible)
                .map(action -> action.node)
                .toList());
    }

    /**
     * Each path segment is "/", the name length, ":", the name and ":" plus the zero-based
     * occurrence among same-named siblings; the length prefix keeps names that contain ":" or "/"
     * from colliding. For a root named "root" with two children named "btn" the paths are
     * /4:root:0, /4:root:0/3:btn:0 and /4:root:0/3:btn:1.
     */
    private static void controls(
            final NativeUiLayout.Box box,
            final String parent,
            final int occurrence,
            final List<ControlBox> result
    ) {
        final var name = box.node().name();
        final var path = parent + "/" + name.length() + ":" + name + ":" + occurrence;
        // The key adds type, action, input property and newline flag to the path, so a change to
        // any of them produces a new key, while children receive only the path.
        result.add(new ControlBox(box, path + ":" + box.node().type() + ":" + box.node().action() + ":" +
                box.node().properties().get("input") + ":" + box.node().flag("enabled_newline", false)));
        final var occurrences = new HashMap<String, Integer>();
        for (final var child : box.children()) {
            // merge returns the updated count, so subtracting one gives 0 for the first sibling
            // with a name, 1 for the second, and so on.
            final var childOccurrence = occurrences.merge(child.node().name(), 1, Integer::sum) - 1;
            controls(child, path, childOccurrence, result);
        }
    }

    private record ControlBox(NativeUiLayout.Box box, String key) {
    }

    /**
     * Animation layout revision from the last layout; draws compares it with the current one to
     * decide whether to lay out again.
     */
    private long layoutRevision = -1;

    /**
     * Slider hover and selection are updated before the renderer is prepared and layout runs.
     * Existing widgets are repositioned on the new boxes, the revision is recorded so draws does
     * not repeat the layout, and flags are synced for the last pointer position.
     */
    private void layout() {
        NativeUiPresentation.updateSliderStates(scene, this::sliderHovered, this::sliderSelected);
        controller.validateVisibleControls();
        renderer().prepare(scene);
        root = new NativeUiLayout(renderer(), animations).layout(scene, width, height, scroll);
        root = NativeUiSlider.apply(root);
        geometry.clear();
        // Geometry is cleared before re-indexing, so sliderHovered calls made at the start of
        // layout see the previous layout's boxes.
        indexGeometry(root);
        positionActions(root);
        layoutRevision = animations.layoutRevision();
        synchronize(currentDraws((int) pointerX, (int) pointerY, animationTime()));
    }

    private void indexGeometry(final NativeUiLayout.Box box) {
        geometry.put(box.node(), box);
        for (final var child : box.children()) indexGeometry(child);
    }

    /**
     * Nodes missing from geometry, as before the first layout, count as not hovered.
     */
    private boolean sliderHovered(final NativeUiScene.Node node) {
        final var box = geometry.get(node);
        return box != null && box.visibleBounds().contains(pointerX, pointerY);
    }

    /**
     * A slider node is selected only while a drag on its input index is in progress.
     */
    private boolean sliderSelected(final NativeUiScene.Node node) {
        return inputDrag != null && node.properties().has("input") && inputIndex(node) == inputDrag.index;
    }

    /**
     * Created on first use and kept until removed() closes it.
     */
    private NativeUiRenderer renderer() {
        if (renderer == null) renderer = new NativeUiRenderer(font, images);
        return renderer;
    }

    /**
     * Moves only widgets that already exist for nodes in the new tree; new widgets are created and
     * placed by reconcileWidgets.
     */
    private void positionActions(final NativeUiLayout.Box box) {
        final var action = actions.get(box.node());
        if (action != null) action.place(box);
        final var input = inputs.get(box.node());
        if (input != null) input.place(box);
        for (final var child : box.children()) positionActions(child);
    }

    /**
     * Each frame applies any pending refresh, stores the pointer, lays out again if slider hover
     * or selection changed, builds draws, syncs widgets and then draws boxes in list order. Any
     * RuntimeException in this sequence goes to controller.failed rather than out of the frame.
     */
    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float delta) {
        try {
            refreshPendingScene();
            this.pointerX = mouseX;
            this.pointerY = mouseY;
            if (NativeUiPresentation.updateSliderStates(scene, this::sliderHovered, this::sliderSelected)) layout();
            final var draws = draws(mouseX, mouseY);
            synchronize(draws);
            NativeUiScene.Node tooltip = null;
            for (final var draw : draws) {
                final var box = draw.box();
                // Labels are clipped to their visible bounds, while other boxes use their
                // inherited clip.
                var clip = box.node().type().equals("label") ? box.visibleBounds() : box.clip();
                // An enabled, visible custom node that uses hover_text_renderer and has non-empty
                // hover_text becomes the tooltip source; if several qualify, the last one in draw
                // order wins.
                if (!draw.enabled() || draw.alpha() <= 0 || !box.node().type().equals("custom") ||
                        !box.node().string("renderer", "").equals("hover_text_renderer") ||
                        box.node().string("hover_text", "").isEmpty()) ;
                else tooltip = box.node();
                // Boxes that are fully transparent or have no visible area are skipped before a
                // scissor is opened.
                if (draw.alpha() <= 0 || box.visibleBounds().width() <= 0 || box.visibleBounds().height() <= 0) continue;
                graphics.enableScissor(
                        Math.round(clip.x()),
                        Math.round(clip.y()),
                        Math.round(clip.x() + clip.width()),
                        Math.round(clip.y() + clip.height())
                );
                // The finally block pairs each enableScissor with a disableScissor even when
                // drawing throws.
                try {
                    final var node = box.node();
                    renderer().draw(graphics, draw, animations);
                    // Three custom renderer names get an extra portrait pass on top of the normal
                    // draw.
                    if (node.type().equals("custom") && (node.string("renderer", "").equals("live_horse_renderer") ||
                            node.string("renderer", "").equals("actor_portrait_renderer") ||
                            node.string("renderer", "").equals("live_player_renderer")))
                        renderer().portrait(graphics, box, mouseX, mouseY, delta, draw.alpha());
                    // Widgets are drawn inside the same scissor, so they are clipped to their box
                    // as well.
                    final var action = actions.get(node);
                    if (action != null) action.extractRenderState(graphics, mouseX, mouseY, delta);
                    final var input = inputs.get(node);
                    if (input != null) input.widget().extractRenderState(graphics, mouseX, mouseY, delta);
                } finally {
                    graphics.disableScissor();
                }
            }
            if (tooltip != null) {
                // hover_text_component is decoded from JSON with the component codec; invalid data
                // throws from getOrThrow and reaches the outer catch.
                final Component hoverText = tooltip.properties().has("hover_text_component")
                        ? ComponentSerialization.CODEC.parse(
                        JsonOps.INSTANCE,
                        tooltip.properties().get("hover_text_component")
                ).getOrThrow() : NativeUiText.component(tooltip.string("hover_text", ""));
                // A positive maximum width is capped at the screen width minus 16 and kept at 1 or
                // more; zero or less means no wrapping. With width 200 and a maximum of 300 the
                // wrap is 184, and with width 10 min gives -6, which max raises to 1.
                final var hoverWidth = Math.round(tooltip.number("hover_text_max_width", 0));
                final var wrapWidth = hoverWidth > 0 ? Math.max(1, Math.min(hoverWidth, width - 16)) : Integer.MAX_VALUE;
                graphics.setTooltipForNextFrame(
                        font,
                        NativeUiText.tooltipLines(font, hoverText, wrapWidth),
                        mouseX,
                        mouseY
                );
            }
            if (images.failed()) {
                graphics.text(
                        font,
                        Component.literal("Some menu images could not load."),
                        8,
                        height - 9 - 8,
                        0xFFFFCCCC,
                        true
                );
            }
        } catch (final RuntimeException error) {
            controller.failed(error);
        }
    }

    /**
     * Advances the animation lifecycle to the current time and lays out again first if that
     * changed the layout revision, so draws never refer to stale boxes.
     */
    private List<NativeUiPresentation.Draw> draws(final int mouseX, final int mouseY) {
        final var now = animationTime();
        lifecycle.advance(now);
        if (animations.layoutRevision() != layoutRevision) layout();
        return currentDraws(mouseX, mouseY, now);
    }

    /**
     * Slider and slider_box nodes count as hovered purely by pointer position; any other node
     * counts as hovered only when it has an action widget that is focused or under the pointer, so
     * keyboard focus shows as hover.
     */
    private List<NativeUiPresentation.Draw> currentDraws(final int mouseX, final int mouseY, final long now) {
        return NativeUiPresentation.draws(
                root,
                box -> {
                    final var action = actions.get(box.node());
                    if (box.node().type().equals("slider") || box.node().type().equals("slider_box"))
                        return box.visibleBounds().contains(mouseX, mouseY);
                    return action != null && (action.isFocused() || box.visibleBounds().contains(mouseX, mouseY));
                },
                node -> animations.opacityAt(node, now)
        );
    }

    /**
     * Every widget is first hidden, so one whose node produced no draw stays hidden. An action is
     * eligible when enabled with positive layout bounds and active only if its alpha is also above
     * zero, so a faded action stays a focus target but cannot be pressed. An input's visibility
     * follows its clipped visible bounds, and its editability follows its active flag.
     */
    private void synchronize(final List<NativeUiPresentation.Draw> draws) {
        eligibleInputs.clear();
        for (final var action : actions.values()) action.visible = false;
        for (final var input : inputs.values()) input.widget().visible = false;
        for (final var draw : draws) {
            final var action = actions.get(draw.box().node());
            if (action != null) {
                action.visible = true;
                action.eligible = draw.enabled() && draw.box().bounds().width() > 0 && draw.box().bounds().height() > 0;
                action.active = action.eligible && draw.alpha() > 0;
                action.setAlpha(draw.alpha());
            }
            final var input = inputs.get(draw.box().node());
            if (input != null) {
                if (draw.enabled() && draw.box().bounds().width() > 0 && draw.box().bounds().height() > 0) eligibleInputs.add(draw.box().node());
                input.widget().visible = draw.box().visibleBounds().width() > 0 && draw.box().visibleBounds().height() > 0;
                input.widget().active = draw.enabled() && draw.alpha() > 0;
                input.setEditable(input.widget().active);
                input.widget().setAlpha(draw.alpha());
            }
        }
    }

    /**
     * Nodes with an enabled draw of positive alpha; the Boolean value is always true, and the map
     * is used as an identity set.
     */
    private Map<NativeUiScene.Node, Boolean> interactive(final double x, final double y) {
        final var result = new java.util.IdentityHashMap<NativeUiScene.Node, Boolean>();
        for (final var draw : draws((int) x, (int) y)) if (draw.enabled() && draw.alpha() > 0) result.put(draw.box().node(), true);
        return result;
    }

    /**
     * Multiline inputs get the scroll first; otherwise the deepest interactive scrolling box under
     * the pointer moves. A horizontal box uses the horizontal delta when it is non-zero. The
     * offset drops by delta times scroll_speed (default 18) and is clamped: offset 40 with
     * vertical delta 1 becomes 22.
     */
    @Override
    public boolean mouseScrolled(
            final double x,
            final double y,
            final double horizontal,
            final double vertical
    ) {
        for (final var input : inputs.values()) {
            if (input instanceof MultilineInput && input.widget().mouseScrolled(x, y, horizontal, vertical)) return true;
        }
        final var target = scrolling(root, x, y, interactive(x, y));
        if (target == null) return super.mouseScrolled(x, y, horizontal, vertical);
        final var delta = NativeUiScroll.horizontal(target) && horizontal != 0 ? horizontal : vertical;
        scroll.put(target.node(), Math.clamp(
                scroll.getOrDefault(target.node(), 0.0f) - (float) delta * target.node().number("scroll_speed", 18.0f),
                0.0f,
                NativeUiScroll.maximum(target)
        ));
        scrollAnimation(target.node(), true);
        layout();
        return true;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // With inputs available, button 1 first looks for a slider input, walking draws from last
        // to first so the topmost box wins. The nearest enclosing slider box becomes the drag
        // owner, and the value is applied once right away so a click without movement still sets
        // it.
        if (controller.inputs() != null && event.button() == 1) {
            for (final var draw : draws((int) event.x(), (int) event.y()).reversed()) {
                final var box = draw.box();
                if (!draw.enabled() || draw.alpha() <= 0 || !box.visibleBounds().contains(event.x(), event.y()) ||
                        !box.node().properties().has("input")) continue;
                final var index = inputIndex(box.node());
                if (!controller.inputs().isSlider(index)
                                 ) continue;
                final var owner = sliderOwner(root, box.node(), null);
                if (owner == null) continue;
                inputDrag = new InputDrag(index, owner);
                slide(inputDrag, event.x(), event.y());
                setDragging(true);
                return true;
            }
        }
        // A press on the thumb keeps the pointer's offset into the thumb so it does not jump, and
        // a press elsewhere on the track grabs the thumb's middle. With a thumb extent of 20 the
        // grab is 10, which centers the thumb on the pointer.
        if (event.button() == 1) {
            final var target = scrollbar(root, event.x(), event.y(), interactive(event.x(), event.y()));
            if (target != null) {
                final var model = NativeUiScroll.model(target, scroll.getOrDefault(target.node(), 0f));
                final var pointer = model.pointer(event.x(), event.y());
                final var grab = model.containsThumb(event.x(), event.y()) ? pointer - model.start() : model.extent() / 2.0f;
                scrollAnimation(target.node(), false);
                drag = new Drag(target.node(), grab);
                setDragging(true);
                scroll.put(target.node(), model.offsetAt(pointer, grab));
                layout();
                return true;
            }
        }
        // Anything not handled here reaches the widgets through the vanilla child dispatch.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(
            final MouseButtonEvent event,
            final double deltaX,
            final double deltaY
    ) {
        // Each drag event sets the slider again from the pointer through the owner box captured
        // when the drag began.
        if (inputDrag != null && event.button() == 1) {
            final var current = inputDrag;
            slide(current, event.x(), event.y());
            inputDrag = current;
            setDragging(true);
            return true;
        }
        // The scroll box is looked up again in the latest layout; the grab is limited to the
        // current thumb extent in case the thumb shrank. The event is consumed even when the box
        // has gone.
        if (drag != null && event.button() == 1) {
            final var target = find(root, drag.node);
            final var model = target == null
                    ? null
                    : NativeUiScroll.model(target, scroll.getOrDefault(drag.node, 0.0f));
            if (model != null) {
                scrollAnimation(drag.node, false);
                scroll.put(drag.node, model.offsetAt(model.pointer(event.x(), event.y()), Math.min(drag.grab, model.extent())));
                layout();
            }
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        // Releasing button 1 ends whichever drag is active; only a scrollbar drag sends the
        // released animation event.
        if (inputDrag != null && event.button() == 1) {
            inputDrag = null;
            setDragging(false);
            return true;
        }
        if (drag != null && event.button() == 1) {
            animations.event(drag.node, "scrollbar.released", animationTime());
            drag = null;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Depth-first search by node identity; returns null when the node is not in the subtree.
     */
    private static NativeUiLayout.Box find(final NativeUiLayout.Box box, final NativeUiScene.Node node) {
        if (box.node() == node) return box;
        for (final var child : box.children()) {
            final var found = find(child, node);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Subtrees that are not interactive or whose clip misses the point are pruned. Children are
     * tried from last to first so later, topmost ones win, and the deepest scroll box whose
     * interactive thumb track contains the point, with a positive maximum, is returned.
     */
    private NativeUiLayout.Box scrollbar(
            final NativeUiLayout.Box box,
            final double x,
            final double y,
            final Map<NativeUiScene.Node, Boolean> interactive
    ) {
        if (!interactive.containsKey(box.node()) || !box.clip().contains(x, y)) return null;
        for (int index = box.children().size() - 1; index >= 0; index--) {
            final var target = scrollbar(box.children().get(index), x, y, interactive);
            if (target != null) return target;
        }
        if (box.node().scroll()) {
            final var model = NativeUiScroll.model(box, scroll.getOrDefault(box.node(), 0f));
            if (model != null && model.maximum() > 0 && interactive.containsKey(model.originalThumb().node()) &&
                    model.containsTrack(x, y)) return box;
        }
        return null;
    }

    /**
     * Same pruning and order as scrollbar, but a match only needs the point inside the box's
     * bounds and a positive scroll maximum.
     */
    private static NativeUiLayout.Box scrolling(
            final NativeUiLayout.Box box,
            final double x,
            final double y,
            final Map<NativeUiScene.Node, Boolean> interactive
    ) {
        if (!interactive.containsKey(box.node()) || !box.clip().contains(x, y)) return null;
        for (int index = box.children().size() - 1; index >= 0; index--) {
            final var target = scrolling(box.children().get(index), x, y, interactive);
            if (target != null) return target;
        }
        return !box.node().scroll() || !box.bounds().contains(x, y) || NativeUiScroll.maximum(box) <= 0 ? null : box;
    }

    /**
     * Only arrow navigation is handled here; other navigation events go to the vanilla handler.
     * NativeUiFocus picks the next target spatially with the help of the recorded focus history.
     */
    @Override
    public ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        if (!(event instanceof FocusNavigationEvent.ArrowNavigation(ScreenDirection direction)))
            return super.nextFocusPath(event);
        final var converted = switch (direction) {
            case UP -> NativeUiFocus.Direction.UP;
            case DOWN -> NativeUiFocus.Direction.DOWN;
            case LEFT -> NativeUiFocus.Direction.LEFT;
            case RIGHT -> NativeUiFocus.Direction.RIGHT;
        };
        final var currentNode = getFocused() instanceof Action action
                ? action.node
                : getFocused() instanceof NativeInput input ? input.node() : null;
        final var targets = focusTargets();
        final var target = NativeUiFocus.next(targets, currentNode, converted, width, height, focusHistory);
        if (target == null) return null;
        final var node = target.box().node();
        // Every target comes from focusTargets, which accepts only nodes that have an action or an
        // input, so the input lookup is reached only for input nodes.
        final GuiEventListener widget = actions.containsKey(node) ? actions.get(node) : inputs.get(node).widget();
        return ComponentPath.path(this, ComponentPath.leaf(widget));
    }

    /**
     * An action node qualifies when its widget is visible and eligible, and an input node when it
     * was placed in eligibleInputs during the last synchronize.
     */
    private List<NativeUiFocus.Target> focusTargets() {
        return NativeUiFocus.targets(
                root,
                node -> {
                    final var action = actions.get(node);
                    if (action != null) return action.visible && action.eligible;
                    final var input = inputs.get(node);
                    return input != null && eligibleInputs.contains(node);
                }
        );
    }

    /**
     * Focus history records the matching target, or null when the listener is not one of this
     * screen's widgets or is not a current target; before the first layout there is no tree to
     * match against.
     */
    @Override
    public void setFocused(final GuiEventListener listener) {
        super.setFocused(listener);
        if (root == null) return;
        final var node = listener instanceof Action action
                ? action.node
                : listener instanceof NativeInput input ? input.node() : null;
        focusHistory.select(focusTargets().stream().filter(target -> target.box().node() == node).findFirst()
                .orElse(null));
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // 80 steps the focused input down, 79 steps it up
        if (controller.inputs() != null && getFocused() instanceof Action action && action.node.properties().has("input") &&
                (event.key() == 80 || event.key() == 79)) {
            controller.inputs().adjust(inputIndex(action.node), event.key() == 80 ? -1 : 1);
            refreshScene();
            return true;
        }
        // 74 jumps to the start, 77 to the end, 75 and 78 page backward and forward
        if (!(getFocused() instanceof NativeInput) &&
                (event.key() == 75 || event.key() == 78 ||
                        event.key() == 74 || event.key() == 77)) {
            // The box holding the focused control is preferred; if there is none, any scroll box
            // that contains a visible, active action is used.
            final var focusedNode = getFocused() instanceof Action action
                    ? action.node
                    : getFocused() instanceof NativeInput input ? input.node() : null;
            var target = keyboardScroll(root, focusedNode);
            if (target == null) target = keyboardScroll(root, null);
            if (target != null) {
                // One page is the viewport's width for horizontal boxes and its height otherwise.
                // With offset 30, page 100 and maximum 250, 78 gives 130 and 75 gives -70, which
                // is clamped to 0.
                final var page = NativeUiScroll.horizontal(target)
                        ? target.scrollViewport().width()
                        : target.scrollViewport().height();
                final var maximum = NativeUiScroll.maximum(target);
                final var previous = scroll.getOrDefault(target.node(), 0f);
                final var value = switch (event.key()) {
                    case 74 -> 0;
                    case 77 -> maximum;
                    case 75 -> previous - page;
                    default -> previous + page;
                };
                scrollAnimation(target.node(), true);
                scroll.put(target.node(), Math.clamp(value, 0, maximum));
                layout();
                return true;
            }
        }
        // For these four keys the focused widget gets the key first, so an edit box can move its
        // cursor; only if it declines does spatial navigation run, and returning false leaves the
        // key unhandled when no target exists.
        final var direction = switch (event.key()) {
            case 82 -> ScreenDirection.UP;
            case 81 -> ScreenDirection.DOWN;
            case 80 -> ScreenDirection.LEFT;
            case 79 -> ScreenDirection.RIGHT;
            default -> null;
        };
        if (direction != null) {
            if (getFocused() != null && getFocused().keyPressed(event)) {
                refreshFocusedControl();
                return true;
            }
            final var path = nextFocusPath(new FocusNavigationEvent.ArrowNavigation(direction));
            if (path == null) return false;
            if (path.leafComponent() != getFocused()) {
                changeFocus(path);
                refreshFocusedControl();
            }
            return true;
        }
        // Other keys go to the vanilla handler, after which any deferred input refresh is applied
        // and the focused control is scrolled into view.
        final var result = super.keyPressed(event);
        refreshFocusedControl();
        return result;
    }

    /**
     * Applies a deferred refresh, then scrolls the enclosing boxes so the focused control is
     * visible.
     */
    private void refreshFocusedControl() {
        refreshPendingScene();
        if (getFocused() instanceof Action action) reveal(root, action.node);
        else if (getFocused() instanceof NativeInput input) reveal(root, input.node());
    }

    /**
     * Typing can set refreshPending through an input responder, so the refresh is applied right
     * after the character is handled.
     */
    @Override
    public boolean charTyped(final CharacterEvent event) {
        final var result = super.charTyped(event);
        refreshFocusedControl();
        return result;
    }

    /**
     * Children are searched from last to first before the box itself, so the deepest matching
     * scroll box wins; boxes with a zero scroll maximum are skipped.
     */
    private NativeUiLayout.Box keyboardScroll(
            final NativeUiLayout.Box box,
            final NativeUiScene.Node focused
    ) {
        for (int index = box.children().size() - 1; index >= 0; index--) {
            final var target = keyboardScroll(box.children().get(index), focused);
            if (target != null) return target;
        }
        if (!box.node().scroll() || NativeUiScroll.maximum(box) == 0) return null;
        if (focused != null) return find(box, focused) != null ? box : null;
        return actions.values().stream().anyMatch(action ->
                action.visible && action.active && find(box, action.node) != null) ? box : null;
    }


    /**
     * Returns true when the focused node is inside this subtree. As the recursion unwinds, each
     * scrolling ancestor shifts its offset so the control's bounds fit inside its viewport clipped
     * by its clip, innermost first. With a viewport at y 100 and height 50, a control at y 140
     * with height 20 scrolls by +10, and one at y 90 scrolls by -10.
     */
    private boolean reveal(final NativeUiLayout.Box box, final NativeUiScene.Node focused) {
        if (box.node() == focused) return true;
        for (final var child : box.children()) {
            if (!reveal(child, focused)) continue;
            if (box.node().scroll()) {
                final var control = find(box, focused);
                if (control == null) return true;
                final var bounds = control.bounds();
                final var viewport = box.scrollViewport().intersect(box.clip());
                final boolean horizontal = NativeUiScroll.horizontal(box);
                final float start = horizontal ? bounds.x() : bounds.y();
                final float extent = horizontal ? bounds.width() : bounds.height();
                final float min = horizontal ? viewport.x() : viewport.y();
                final float visible = horizontal ? viewport.width() : viewport.height();
                final float shift = start < min ? start - min : Math.max(0.0f, start + extent - min - visible);
                if (shift != 0) {
                    scrollAnimation(box.node(), true);
                    scroll.put(box.node(), Math.clamp(
                            scroll.getOrDefault(box.node(), 0.0f) + shift,
                            0.0f,
                            NativeUiScroll.maximum(box)
                    ));
                    layout();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ignored once the controller is no longer current; otherwise the controller's dismiss result
     * decides between closing and refreshing in place.
     */
    @Override
    public void onClose() {
        if (!controller.current()) return;
        switch (controller.dismiss()) {
            case CLOSE -> minecraft.setScreenAndShow(null);
            case STAY -> refreshScene();
        }
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Closes the screen once the controller is no longer current, and lays out again when newly
     * loaded images change the image revision.
     */
    @Override
    public void tick() {
        if (!controller.current()) {
            minecraft.setScreenAndShow(null);
            return;
        }
        if (imageRevision != images.revision()) {
            imageRevision = images.revision();
            try {
                layout();
            } catch (final RuntimeException error) {
                controller.failed(error);
            }
        }
    }

    /**
     * Releases the renderer, if one was created, and the image store when the screen is removed.
     */
    @Override
    public void removed() {
        if (renderer != null) renderer.close();
        images.close();
    }

    /**
     * The index must be an integral value that fits an int; intValueExact throws
     * ArithmeticException for fractions or out-of-range numbers.
     */
    private static int inputIndex(final NativeUiScene.Node node) {
        return node.properties().getAsJsonObject("input").get("index").getAsBigDecimal().intValueExact();
    }

    /**
     * Shared view of the single-line and multiline text widgets, so placement, focus and
     * editability work the same way for both.
     */
    private interface NativeInput {
        NativeUiScene.Node node();

        AbstractWidget widget();

        void place(NativeUiLayout.Box box);

        void setEditable(boolean editable);
    }

    /**
     * Text styling comes from the descendant named by text_control when it exists, and from the
     * edit box node itself otherwise.
     */
    private static NativeUiScene.Node inputTextStyle(final NativeUiLayout.Box owner) {
        final var textName = owner.node().string("text_control", "");
        final var text = textName.isEmpty() ? null : NativeUiScroll.descendant(owner, textName);
        return text == null ? owner.node() : text.node();
    }


    /**
     * The constructor takes maximum length, initial text and placeholder from the controller. The
     * value is set before the responder is installed, so the initial text does not go back to the
     * controller.
     */
    private final class SingleLineInput extends EditBox implements NativeInput {
        private NativeUiScene.Node node;
        private NativeUiLayout.Box box;

        SingleLineInput(final NativeUiLayout.Box box) {
            super(NativeUiSceneScreen.this.font, 0, 0, 1, 1, NativeUiText.component(Action.caption(box.node())));
            node = box.node();
            final var index = NativeUiSceneScreen.inputIndex(node);
            setMaxLength(controller.inputs().maxLength(index));
            setBordered(false);
            place(box);
            setValue(controller.inputs().text(index));
            setHint(NativeUiText.component(controller.inputs().placeholder(index)));
            setResponder(value -> refreshPending |= controller.inputs().setText(index, value));
        }

        /**
         * Rounds the box bounds to a rectangle of at least 1 by 1 and restyles the text from the
         * current node.
         */
        @Override
        public void place(final NativeUiLayout.Box box) {
            node = box.node();
            this.box = box;
            final var bounds = box.bounds();
            setRectangle(
                    Math.max(1, Math.round(bounds.width())),
                    Math.max(1, Math.round(bounds.height())),
                    Math.round(bounds.x()),
                    Math.round(bounds.y())
            );
            final var style = inputTextStyle(box);
            setTextColor(NativeUiRenderer.color(style, 1.0f));
            setTextColorUneditable(NativeUiRenderer.color(style, 1.0f));
            setCursorPosition(getCursorPosition());
        }

        @Override
        public NativeUiScene.Node node() {
            return node;
        }

        @Override
        public AbstractWidget widget() {
            return this;
        }

        /**
         * Restricting hits to the visible bounds keeps parts that are scrolled or clipped out of
         * view from taking clicks; the other two widget classes do the same.
         */
        @Override
        public boolean isMouseOver(final double x, final double y) {
            return box.visibleBounds().contains(x, y) && super.isMouseOver(x, y);
        }
    }


    /**
     * Text, placeholder, maximum length and responder are all keyed by the input index of the box
     * passed to the constructor.
     */
    private final class MultilineInput extends NativeUiMultilineInput implements NativeInput {
        private NativeUiLayout.Box box;

        MultilineInput(final NativeUiLayout.Box box) {
            super(
                    NativeUiSceneScreen.this.font,
                    NativeUiText.component(Action.caption(box.node())),
                    controller.inputs().text(inputIndex(box.node())),
                    controller.inputs().placeholder(inputIndex(box.node())),
                    controller.inputs().maxLength(inputIndex(box.node())),
                    value -> refreshPending |= controller.inputs().setText(inputIndex(box.node()), value)
            );
            place(box);
        }

        /**
         * Passes bounds, text color and the shadow flag of the styling node to the multiline
         * widget.
         */
        @Override
        public void place(final NativeUiLayout.Box box) {
            this.box = box;
            final var style = inputTextStyle(box);
            configure(box.bounds(), NativeUiRenderer.color(style, 1.0f), style.flag("shadow", false));
        }

        @Override
        public NativeUiScene.Node node() {
            return box.node();
        }

        @Override
        public AbstractWidget widget() {
            return this;
        }

        @Override
        public boolean isMouseOver(final double x, final double y) {
            return box.visibleBounds().contains(x, y) && super.isMouseOver(x, y);
        }
    }

    /**
     * Invisible button whose appearance is drawn by the scene renderer; it exists for hit testing,
     * focus, tooltip and narration. eligible is written by synchronize and read by focusTargets.
     */
    private final class Action extends AbstractButton {
        private NativeUiScene.Node node;
        private NativeUiLayout.Box box;
        private boolean eligible;

        Action(final NativeUiLayout.Box box) {
            super(0, 0, 1, 1, NativeUiText.component(caption(box.node())));
            node = box.node();
            place(box);
        }

        /**
         * Caption and tooltip are reread from the node on every placement, so narration and
         * tooltip follow scene changes; an empty tooltip string removes the tooltip.
         */
        void place(final NativeUiLayout.Box box) {
            node = box.node();
            setMessage(NativeUiText.component(caption(node)));
            final var tip = node.string("tooltip", "");
            setTooltip(tip.isEmpty() ? null : Tooltip.create(NativeUiText.component(tip)));
            this.box = box;
            final var bounds = box.bounds();
            setRectangle(
                    Math.max(1, Math.round(bounds.width())),
                    Math.max(1, Math.round(bounds.height())),
                    Math.round(bounds.x()),
                    Math.round(bounds.y())
            );
        }

        @Override
        public void onPress(final InputWithModifiers input) {
            activate(node);
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                       final float delta) {
        }

        /**
         * Only nodes with focus_enabled set can receive focus; returning null makes navigation
         * pass over the button.
         */
        @Override
        public ComponentPath nextFocusPath(final FocusNavigationEvent event) {
            return node.flag("focus_enabled", false) ? super.nextFocusPath(event) : null;
        }

        @Override
        public boolean isMouseOver(final double x, final double y) {
            return box.visibleBounds().contains(x, y) && super.isMouseOver(x, y);
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }

        /**
         * Returns the first non-empty text found in pre-order, falling back to the node's own
         * name; a button with no text whose child label reads "Play" is captioned "Play".
         */
        private static String caption(final NativeUiScene.Node node) {
            final var text = node.string("text", "");
            if (!text.isEmpty()) return text;
            for (final var child : node.children()) {
                final var value = caption(child);
                if (!value.isEmpty()) return value;
            }
            return node.name();
        }
    }

    /**
     * The controller's result either closes the screen or keeps it open and rebuilds the scene.
     */
    private void activate(final NativeUiScene.Node node) {
        switch (controller.activate(node)) {
            case CLOSE -> minecraft.setScreenAndShow(null);
            case STAY -> refreshScene();
        }
    }

    /**
     * Tracks the nearest node of type slider on the way down, including the target itself, and
     * returns it when the target is found, or null when the target is absent or has no slider
     * above it.
     */
    private static NativeUiLayout.Box sliderOwner(
            final NativeUiLayout.Box box,
            final NativeUiScene.Node target,
            final NativeUiLayout.Box owner
    ) {
        final var current = box.node().type().equals("slider") ? box : owner;
        if (box.node() == target) return current;
        for (final var child : box.children()) {
            final var found = sliderOwner(child, target, current);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A zero or negative extent along the slider's direction ends the call before any value is
     * sent; otherwise the pointer fraction goes to the controller, the scene is rebuilt, and the
     * drag is assigned again so it stays active.
     */
    private void slide(final InputDrag drag, final double mouseX, final double mouseY) {
        final var vertical = drag.owner.node().string("slider_direction", "horizontal").equals("vertical");
        final var extent = vertical ? drag.owner.bounds().height() : drag.owner.bounds().width();
        if (extent <= 0) return;
        controller.inputs().slide(drag.index, NativeUiSlider.pointerFraction(drag.owner, mouseX, mouseY));
        refreshScene();
        inputDrag = drag;
    }

    private void refreshPendingScene() {
        if (refreshPending) refreshScene();
    }

    /**
     * The old keys and nodes and the scroll offsets by name path are captured before the
     * controller replaces the scene, because both maps rely on the old node identities.
     * Animations, renderer state and scroll are then reset, offsets restored, and layout and
     * widgets rebuilt. Old nodes are matched to new ones by key so focus history can follow the
     * same controls.
     */
    private void refreshScene() {
        refreshPending = false;
        try {
            final var previousControls = new ArrayList<ControlBox>();
            controls(root, "", 0, previousControls);
            final var previousNodes = new HashMap<String, NativeUiScene.Node>();
            for (final var control : previousControls) previousNodes.put(control.key, control.box.node());
            final var offsets = new HashMap<String, Float>();
            scrollOffsets(scene, "", offsets, false);
            controller.refresh();
            scene = controller.root();
            resetAnimations();
            if (renderer != null) renderer.reset();
            scroll.clear();
            scrollOffsets(scene, "", offsets, true);
            layout();
            reconcileWidgets();
            final var currentControls = new ArrayList<ControlBox>();
            controls(root, "", 0, currentControls);
            final var replacements = new IdentityHashMap<NativeUiScene.Node, NativeUiScene.Node>();
            for (final var control : currentControls) {
                final var previous = previousNodes.get(control.key);
                if (previous != null) replacements.put(previous, control.box.node());
            }
            focusHistory.remap(replacements, focusTargets());
        } catch (final RuntimeException error) {
            controller.failed(error);
        }
    }

    /**
     * Keys use names only, without occurrence numbers, so same-named siblings share one key: on
     * save the later sibling's offset replaces the earlier one, and on restore both get it. Nodes
     * without a saved key restore to 0.
     */
    private void scrollOffsets(
            final NativeUiScene.Node node,
            final String parent,
            final Map<String, Float> offsets,
            final boolean restore
    ) {
        final var key = parent + "/" + node.name();
        if (node.scroll()) {
            if (restore) scroll.put(node, offsets.getOrDefault(key, 0.0f));
            else offsets.put(key, scroll.getOrDefault(node, 0.0f));
        }
        for (final var child : node.children()) scrollOffsets(child, key, offsets, restore);
    }

    /**
     * grab is the pointer's distance from the start of the thumb along the track.
     */
    private record Drag(NativeUiScene.Node node, float grab) {
    }

    /**
     * Controller input index being dragged and the slider box whose bounds turn the pointer
     * position into a fraction.
     */
    private record InputDrag(
            int index,
            NativeUiLayout.Box owner
    ) {
    }
}
