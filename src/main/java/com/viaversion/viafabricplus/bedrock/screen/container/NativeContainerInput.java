/*
 * Tracks the interactive nodes of a native container scene (buttons, toggles and nodes with button
 * mappings) and turns pointer and button input into events for them. Each such node gets an Entry
 * keyed by a structural identity path, so its state survives scene rebuilds that produce new node
 * objects. prepare must run on each new scene before layout, and layout before input: prepare
 * rebuilds the entry maps, layout records geometry and the topmost-first frame order, and pointer
 * and button hit-test and dispatch against those frames. deliver then re-dispatches global
 * mappings and runs focus and tab navigation for view-scoped mappings.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiButton;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInputRouter;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Calls on one instance share all the maps and pointer fields below, so the call order above
 * matters.
 */
final class NativeContainerInput {
    /**
     * Router state is keyed by identity path, and prepare drops paths that no longer exist.
     */
    private final NativeUiInputRouter<List<Identity>> router = new NativeUiInputRouter<>();
    /**
     * Focus history is moved onto new node objects in layout, using the replacements that prepare
     * recorded.
     */
    private final NativeUiFocus.History history = new NativeUiFocus.History();
    /**
     * Called with the node that just received focus, from focus().
     */
    private final Consumer<NativeUiScene.Node> revealFocus;
    /**
     * Filled by collect in pre-order tree walk order, so iterating it visits entries in scene
     * order.
     */
    private Map<List<Identity>, Entry> entries = Map.of();
    /**
     * Holds every node of the last scene by path, interactive or not, so the next prepare can pair
     * old and new nodes.
     */
    private Map<List<Identity>, NativeUiScene.Node> nodes = Map.of();
    /**
     * Identity-keyed because nodes are looked up by instance, not by equality.
     */
    private Map<NativeUiScene.Node, Entry> indexed = Map.of();
    /**
     * Maps old node to new node for each path found in both scenes, and is cleared once layout has
     * used it.
     */
    private Map<NativeUiScene.Node, NativeUiScene.Node> replacements = Map.of();
    /**
     * Entries in reverse draw order, so the topmost drawn entry comes first.
     */
    private List<Frame> frames = List.of();
    private NativeUiLayout.Box root;
    private NativeUiScene.Node focused;
    private float pointerX = -1f;
    private float pointerY = -1f;
    /**
     * Last position given to pointer(), used by context() for hit tests, with -1 until a pointer
     * event arrives. Synthetic navigation hovers do not change it.
     */
    private float inputX = -1f;
    private float inputY = -1f;
    /**
     * Passed to NativeUiFocus.next so directional navigation can weigh targets against the visible
     * area.
     */
    private float viewportWidth;
    private float viewportHeight;
    private boolean initialized;

    NativeContainerInput(Consumer<NativeUiScene.Node> revealFocus) {
        this.revealFocus = Objects.requireNonNull(revealFocus);
    }

    /**
     * Idempotent: the first call invalidates the mappings of every current entry, and later calls
     * do nothing.
     */
    void initialize() {
        if (initialized) return;
        for (var entry : entries.values()) entry.input.invalidateMappings();
        initialized = true;
    }

    void prepare(NativeUiScene.Node root) {
        var current = new LinkedHashMap<List<Identity>, Entry>();
        var indexed = new IdentityHashMap<NativeUiScene.Node, Entry>();
        var replacements = new IdentityHashMap<NativeUiScene.Node, NativeUiScene.Node>();
        var nodes = new HashMap<List<Identity>, NativeUiScene.Node>();
        // collect reads the previous nodes and entries from the fields, so the fields are replaced
        // only after it returns.
        collect(root, List.of(), 0, true, current, indexed, replacements, nodes);
        this.nodes = nodes;
        entries = current;
        this.indexed = indexed;
        this.replacements = replacements;
        // Runs on the new indexed map, which is why the fields are assigned before it.
        updateComponents(root, true, true);
        // Drops router state whose path is gone from the new scene.
        router.retain(current.keySet());
        // A focused node with no counterpart in the new scene maps to null, which clears focus.
        if (focused != null) focused = replacements.get(focused);
    }

    void layout(NativeUiLayout.Box root, List<NativeUiPresentation.Draw> draws, float viewportWidth, float viewportHeight) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.root = root;
        // Gives every laid-out entry its bounds and ancestor clip chain before frames are built.
        geometry(root, List.of());
        // Remaps history only on the first layout after a prepare; clearing the map stops later
        // layouts from remapping again.
        if (!replacements.isEmpty()) {
            history.remap(replacements, targets());
            replacements = Map.of();
        }
        var frames = new ArrayList<Frame>();
        // Draw order is reversed so hit testing sees the topmost control first. Draws of
        // non-interactive nodes are skipped.
        for (var draw : draws.reversed()) {
            var entry = indexed.get(draw.box().node());
            if (entry != null) frames.add(new Frame(entry, draw.enabled()));
        }
        this.frames = List.copyOf(frames);
    }

    /**
     * Walks the scene depth first. It builds a path key from the parent key plus this node's
     * identity, records the node and its replacement, and creates or reuses an Entry for
     * interactive nodes. enabled is inherited: a node is enabled only if it and every ancestor
     * are.
     */
    private void collect(NativeUiScene.Node node, List<Identity> parent, int occurrence, boolean inheritedEnabled, Map<List<Identity>, Entry> current, Map<NativeUiScene.Node, Entry> indexed, Map<NativeUiScene.Node, NativeUiScene.Node> replacements, Map<List<Identity>, NativeUiScene.Node> nodes) {
        var path = new ArrayList<>(parent);
        path.add(identity(node, occurrence));
        // An immutable copy so it works as a stable map key and can be shared as the parent of the
        // children.
        var key = List.copyOf(path);
        nodes.put(key, node);
        var previousNode = this.nodes.get(key);
        // Records the old-to-new pairing for every path, not only for interactive nodes, so focus
        // history and focus can follow any node.
        if (previousNode != null) replacements.put(previousNode, node);
        var enabled = inheritedEnabled && node.flag("enabled", true);
        // A node is interactive if it is a button or toggle, or declares button_mappings.
        if (node.type().equals("button") || node.type().equals("toggle") || node.properties().has("button_mappings")) {
            var input = NativeUiInput.parse(node.properties());
            var toggleDefinition = node.type().equals("toggle") ? NativeUiToggle.parse(node.properties()) : null;
            var buttonDefinition = node.type().equals("button") ? NativeUiButton.parse(node.properties()) : null;
            // The previous entry at the same path, from before this prepare.
            var previous = entries.get(key);
            // An unchanged definition keeps its entry (and state), rebound to the new node
            var entry = previous != null && previous.definition.equals(input)
                && java.util.Objects.equals(previous.toggleDefinition, toggleDefinition)
                && java.util.Objects.equals(previous.buttonDefinition, buttonDefinition)
                ? previous
                : new Entry(key, node, input, toggleDefinition, buttonDefinition, enabled, this::visible);
            // A reused entry was indexed under its old node, so that node is also mapped to the
            // new one.
            if (entry == previous) {
                replacements.put(previous.node, node);
                entry.node = node;
            }
            // toggle_state is read only when the node object or the entry is new. Reapplying the
            // same scene value would overwrite changes the user made locally.
            if (toggleDefinition != null && (previousNode != node || previous != entry)) {
                var value = node.properties().get("toggle_state");
                var binding = value != null && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : null;
                // Binds the checked state only when the scene value differs from the last one
                // seen. For example, if the scene keeps sending true while the user unchecked the
                // toggle, the local false is kept.
                if (binding != null && !binding.equals(entry.binding)) entry.toggle.bindChecked(binding);
                entry.binding = binding;
            }
            // Writes the current checked state back so the scene shows the entry's state,
            // including a state kept from a reused entry.
            if (toggleDefinition != null) node.properties().addProperty("toggle_state", entry.toggle.checked());
            current.put(key, entry);
            indexed.put(node, entry);
        }
        // Counts siblings with the same identity, so identical siblings get occurrences 0, 1, 2
        // and stay distinct keys.
        var occurrences = new HashMap<Identity, Integer>();
        for (var child : node.children()) {
            // merge returns the running count, so subtracting 1 gives this child's zero-based
            // occurrence.
            var next = occurrences.merge(identity(child, 0), 1, Integer::sum) - 1;
            collect(child, key, next, enabled, current, indexed, replacements, nodes);
        }
    }

    /**
     * Pushes inherited enabled and visible state into each entry. An entry that becomes hidden
     * loses its hover, and its button and toggle are told so.
     */
    private void updateComponents(NativeUiScene.Node node, boolean inheritedEnabled, boolean inheritedVisible) {
        var enabled = inheritedEnabled && node.flag("enabled", true);
        var entry = indexed.get(node);
        if (entry != null) {
            // Compared before the assignment so the button is notified only when the effective
            // enabled state flips.
            var enabledChanged = entry.enabled != enabled;
            entry.enabled = enabled;
            if (entry.button != null) {
                entry.button.attach(node, enabled, entry.hovered);
                // The button also tracks the node's own enabled flag, apart from the inherited
                // one, and is told only when that flag changed since the last update.
                if (entry.ownEnabled != node.flag("enabled", true)) {
                    entry.button.enabled(node.flag("enabled", true));
                }
            }
            visibility(entry);
            if (entry.button != null && enabledChanged) {
                entry.button.general(17, enabled, entry.hovered);
            }
            // Stored last so the comparison above sees the value from the previous update.
            entry.ownEnabled = node.flag("enabled", true);
        }
        // Effective visibility: the node and all ancestors are visible and the node is not
        // ignored.
        var visible = inheritedVisible && node.flag("visible", true) && !node.flag("ignored", false);
        if (entry != null) {
            if (!visible) {
                // Mappings are invalidated only on the visible-to-hidden change, not on every
                // update of a hidden entry.
                if (entry.visible) entry.input.invalidateMappings();
                if (entry.hovered) {
                    entry.hovered = false;
                    if (entry.button != null) entry.button.hover(false, enabled);
                    if (entry.toggle != null) entry.toggle.hover(false);
                }
            }
            entry.visible = visible;
        }
        for (var child : node.children()) updateComponents(child, enabled, visible);
    }

    /**
     * Passed to each button state as its visibility callback: it writes the node's visible
     * property and re-syncs the entry at once.
     */
    private void visible(NativeUiScene.Node node, boolean visible) {
        node.properties().addProperty("visible", visible);
        var entry = indexed.get(node);
        if (entry != null) visibility(entry);
    }

    private void visibility(Entry entry) {
        var visible = entry.node.flag("visible", true);
        var ignored = entry.node.flag("ignored", false);
        // Only a change in the node's own visible or ignored flag does anything.
        if (entry.ownVisible == visible && entry.ignored == ignored) return;
        entry.ownVisible = visible;
        entry.ignored = ignored;
        entry.input.invalidateMappings();
        if (entry.button != null) entry.button.visibility(visible && !ignored, entry.enabled, entry.hovered);
    }

    /**
     * Assigns each entry its bounds and the ancestor chain nearest-first. The chain excludes the
     * node itself and starts with its direct parent.
     */
    private void geometry(NativeUiLayout.Box box, List<NativeUiInput.Ancestor> ancestors) {
        var node = box.node();
        var entry = indexed.get(node);
        if (entry != null) entry.geometry = new NativeUiInput.Geometry(bounds(box.bounds()), ancestors);
        var nested = new ArrayList<NativeUiInput.Ancestor>();
        // A scrolling node names its scrollbar track through scrollbar_track, and the track's
        // bounds are carried so scrollbar areas can be told apart.
        var track = node.scroll()
            ? NativeUiScroll.descendant(box, node.string("scrollbar_track", ""))
            : null;
        // Scrolling nodes clip to their scroll viewport. Other nodes clip only when clips_children
        // is set, and otherwise the ancestor still records bounds without clipping.
        nested.add(new NativeUiInput.Ancestor(
            bounds(node.scroll() ? box.scrollViewport() : box.bounds()),
            node.scroll() || node.flag("clips_children", false),
            node.scroll(),
            track == null ? null : bounds(track.bounds())
        ));
        // This node's entry goes first and outer ancestors follow, giving nearest-first order for
        // the children.
        nested.addAll(ancestors);
        for (var child : box.children()) geometry(child, List.copyOf(nested));
    }

    boolean hasButtonState(NativeUiScene.Node node) {
        var entry = indexed.get(node);
        return entry != null && entry.button != null;
    }

    /**
     * Sums the revisions of all button states into a single number that callers can compare
     * between frames.
     */
    long visualRevision() {
        var revision = 0L;
        for (var entry : entries.values()) if (entry.button != null) revision += entry.button.revision();
        return revision;
    }

    /**
     * Optional properties go through String.valueOf, so a missing property becomes the string
     * "null" and still compares equal across rebuilds.
     */
    private static Identity identity(NativeUiScene.Node node, int occurrence) {
        return new Identity(
            node.name(),
            node.type(),
            String.valueOf(node.properties().get("inventory_slot")),
            String.valueOf(node.properties().get("collection")),
            String.valueOf(node.properties().get("collection_index")),
            occurrence
        );
    }

    private static NativeUiInput.Bounds bounds(NativeUiLayout.Rect rect) {
        return new NativeUiInput.Bounds(rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Records the real input position for later button hit tests, then updates hover.
     */
    Result pointer(double x, double y, int button, long timestamp, boolean active) {
        inputX = (float) x;
        inputY = (float) y;
        return hover(x, y, button, timestamp, active);
    }

    /**
     * Also used by navigate, so synthetic hovers move pointerX and pointerY but not inputX and
     * inputY.
     */
    private Result hover(double x, double y, int button, long timestamp, boolean active) {
        pointerX = (float) x;
        pointerY = (float) y;
        return hoverAt((float) x, (float) y, button, timestamp, active);
    }

    /**
     * Updates hover for every frame, topmost first. Once a frame reports result 1, every frame
     * below it is passed as blocked and so cannot stay hovered, which keeps overlapping controls
     * from both claiming the pointer.
     */
    private Result hoverAt(float x, float y, int button, long timestamp, boolean active) {
        var events = new ArrayList<Event>();
        var handled = false;
        for (var frame : frames) {
            var entry = frame.entry;
            // A hit needs the point inside both the entry's bounds and every clipping ancestor.
            var inside = entry.geometry.bounds().contains(x, y) && entry.geometry.insideClip(x, y);
            // A frame reacts only if its draw was enabled and the screen is active. Otherwise it
            // is passed as blocked.
            var on = frame.enabled && active;
            var mask = entry.buttonDefinition == null ? 0 : entry.buttonDefinition.handlerMask(on);
            var pointer = entry.input.pointer(entry.hovered, inside, handled || !on, mask);
            entry.hovered = pointer.hover().hovered();
            if (entry.button != null && pointer.hover().changed()) entry.button.hover(entry.hovered, on);
            if (entry.toggle != null) change(entry, entry.toggle.hover(entry.hovered), events);
            for (var event : pointer.hover().events()) events.add(new Event(entry.node, event, null));
            // After the first consuming frame, handled stays true for the rest of the loop.
            handled |= pointer.result() == 1;
        }
        // Hover events can carry mappings too, so they go through the same delivery as button
        // events.
        return deliver(handled, events, button, timestamp, active);
    }

    /**
     * An empty target consumes nothing, and a press maps to transition 1 and a release to 0.
     */
    Result button(String target, boolean press, int pressButton, long timestamp, boolean active) {
        if (target.isEmpty()) return new Result(false, List.of());
        return button(NativeUiInput.symbol(target), press ? 1 : 0, pressButton, timestamp, active);
    }

    /**
     * Builds a router control for every entry. Drawn entries come first in topmost-first order and
     * are marked declared. Undrawn entries follow with their own effective enabled state. The
     * callbacks fill events while the router dispatches.
     */
    private Result button(int target, int transition, int clickButton, long timestamp, boolean active) {
        var controls = new ArrayList<NativeUiInputRouter.Control<List<Identity>>>();
        var events = new ArrayList<Event>();
        var declared = new HashSet<Entry>();
        for (var frame : frames) {
            var entry = frame.entry;
            declared.add(entry);
            controls.add(control(entry, frame.enabled && active, clickButton, timestamp, events, true));
        }
        // Entries with no frame still take part, for example ones that are not drawn this layout.
        for (var entry : entries.values()) if (!declared.contains(entry)) {
            controls.add(control(entry, entry.enabled && active, clickButton, timestamp, events, false));
        }
        var routed = router.dispatch(target, transition, controls);
        return deliver(routed.consumed(), events, clickButton, timestamp, active);
    }

    private NativeUiInputRouter.Control<List<Identity>> control(
        Entry entry, boolean active, int clickButton, long timestamp, List<Event> events, boolean declared
    ) {
        return new NativeUiInputRouter.Control<>(
            entry.key,
            entry.input,
            () -> context(entry, active, clickButton, timestamp),
            event -> button(entry, event, active, events),
            declared
        );
    }

    private NativeUiInput.Context context(Entry entry, boolean active, int button, long timestamp) {
        // Bits 32 and 64 mark an active control, 4 its own visible flag, 8 not ignored, 16
        // effective visibility and 2 hover.
        var flags = (active ? 32 | 64 : 0)
            | (entry.ownVisible ? 4 : 0)
            | (entry.ignored ? 0 : 8)
            | (entry.visible ? 16 : 0)
            | (entry.hovered ? 2 : 0);
        // Filled from the button definition when the entry has one, and 0 otherwise.
        var wildcard = entry.buttonDefinition == null ? 0 : entry.buttonDefinition.handlerMask(active);
        return new NativeUiInput.Context(
            flags,
            button,
            inputX,
            inputY,
            entry.geometry.bounds().contains(inputX, inputY),
            entry.geometry.insideClip(inputX, inputY),
            entry.geometry.insideAlternate(flags, inputX, inputY),
            false,
            timestamp,
            wildcard
        );
    }

    /**
     * The button and toggle states see the event before it is queued for the caller.
     */
    private void button(Entry entry, NativeUiInput.ButtonEvent event, boolean active, List<Event> events) {
        if (entry.button != null) entry.button.button(event, active, entry.hovered);
        if (entry.toggle != null) change(entry, entry.toggle.button(event, active), events);
        events.add(new Event(entry.node, event, null));
    }

    /**
     * Every toggle entry receives the change, including the one that caused it, and each sibling
     * state decides whether it is affected. The scene is then updated with every toggle's checked
     * state.
     */
    private void change(Entry entry, NativeUiToggle.Change change, List<Event> events) {
        if (change == null) return;
        for (var sibling : entries.values()) {
            if (sibling.toggle == null) continue;
            sibling.toggle.sibling(change);
            sibling.node.properties().addProperty("toggle_state", sibling.toggle.checked());
        }
        // One event for the originating entry, added after all siblings have been updated.
        events.add(new Event(entry.node, null, change));
    }

    /**
     * Splits queued events. Global mappings are dispatched again as new button input, and their
     * events are added. View mappings drive focus or tab navigation and are then dropped. All
     * other events are forwarded. Events from re-dispatch and navigation come before the forwarded
     * ones in the result.
     */
    private Result deliver(boolean handled, List<Event> queued, int button, long timestamp, boolean active) {
        var nested = new ArrayList<Event>();
        var forwarded = new ArrayList<Event>();
        for (var event : queued) {
            if (event.button != null) {
                if (event.button.scope() == NativeUiInput.Scope.GLOBAL) {
                    // The mapping's previous value is passed as the transition of the
                    // re-dispatched button.
                    nested.addAll(button(event.button.target(), event.button.previous(), button, timestamp, active).events());
                } else if (event.button.scope() == NativeUiInput.Scope.VIEW) {
                    // Navigation runs only for a transition on an active screen. Each view target
                    // yields either a direction or a tab step.
                    var direction = direction(event.button.target());
                    if (active && event.button.transition() && direction != null) {
                        nested.addAll(navigate(direction, button, timestamp));
                    }
                    var tab = tabDirection(event.button.target());
                    if (active && event.button.transition() && tab != null) {
                        nested.addAll(navigateTab(tab, button, timestamp));
                    }
                    // View-scoped events are consumed here and never forwarded.
                    continue;
                }
            }
            forwarded.add(event);
        }
        nested.addAll(forwarded);
        return new Result(handled, List.copyOf(nested));
    }

    /**
     * Picks the next focus target in the given direction. Focus stays put when there is none or it
     * is the current node. Otherwise it hovers the centre of the new target so the usual hover
     * events fire, and the consumed flag of that hover is dropped.
     */
    private List<Event> navigate(NativeUiFocus.Direction direction, int button, long timestamp) {
        var target = NativeUiFocus.next(targets(), focused, direction, viewportWidth, viewportHeight, history);
        if (target == null || target.box().node() == focused) return List.of();
        var focusResult = focus(target);
        if (focusResult == null) return List.of();
        var bounds = focusResult.box().bounds();
        return hover(
            bounds.x() + bounds.width() * 0.5f,
            bounds.y() + bounds.height() * 0.5f,
            button,
            timestamp,
            true
        ).events();
    }

    /**
     * Sets focus, records it in history and reveals it, then looks the node up again in a fresh
     * target list. The returned bounds therefore come from the current layout, and the result is
     * null if the node is no longer a target.
     */
    private NativeUiFocus.Target focus(NativeUiFocus.Target target) {
        focused = target.box().node();
        history.select(target);
        revealFocus.accept(focused);
        return targets().stream().filter(candidate -> candidate.box().node() == focused).findFirst().orElse(null);
    }

    /**
     * The view targets this class can handle: menu select, the four menu directions and the two
     * tab buttons. Entry rejects view-scoped mappings to any other target.
     */
    static boolean supportsViewTarget(int target) {
        return target == NativeUiInput.symbol("button.menu_select")
            || direction(target) != null
            || tabDirection(target) != null;
    }

    /**
     * Returns false for left, true for right, and null for any other target.
     */
    private static Boolean tabDirection(int target) {
        if (target == NativeUiInput.symbol("button.menu_tab_left")) return false;
        if (target == NativeUiInput.symbol("button.menu_tab_right")) return true;
        return null;
    }

    /**
     * Lists the navigation tabs that can be reached, in layout tree order.
     */
    private List<Entry> navigationTabs() {
        var byNode = new IdentityHashMap<NativeUiScene.Node, Entry>();
        for (var entry : entries.values()) byNode.put(entry.node, entry);
        var tabs = new ArrayList<Entry>();
        if (root != null) navigationTabs(root, byNode, tabs);
        return tabs;
    }

    private static void navigationTabs(
        NativeUiLayout.Box box, Map<NativeUiScene.Node, Entry> entries, List<Entry> tabs
    ) {
        var node = box.node();
        // Hidden, ignored or disabled nodes stop the walk, so their whole subtree is skipped too.
        if (!node.flag("visible", true) || node.flag("ignored", false) || !node.flag("enabled", true)) return;
        var entry = entries.get(node);
        // Only toggles in the navigation_tab group count as tabs.
        if (entry != null && entry.toggle != null
            && entry.toggleDefinition.group() == NativeUiInput.symbol("navigation_tab")) tabs.add(entry);
        for (var child : box.children()) navigationTabs(child, entries, tabs);
    }

    /**
     * Moves the checked navigation tab to the nearest index on the requested side, or wraps to the
     * far end when the checked tab is the outermost. For indices 0, 1, 2 with 1 checked, right
     * selects 2. With 2 checked, right finds nothing, sees 2 as the last index and wraps to 0.
     */
    private List<Event> navigateTab(boolean right, int button, long timestamp) {
        var tabs = navigationTabs();
        if (tabs.isEmpty()) return List.of();
        // When no tab is checked this stays 0. When several are checked, the last one in tree
        // order wins.
        var checked = 0;
        var first = Integer.MAX_VALUE;
        var last = Integer.MIN_VALUE;
        for (var tab : tabs) {
            if (tab.toggle.checked()) checked = tab.toggleDefinition.index(0);
        }
        // Starts at the far bound so the first candidate on the requested side always replaces it.
        var selected = right ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        var found = false;
        for (var tab : tabs) {
            var index = tab.toggleDefinition.index(0);
            first = Math.min(first, index);
            last = Math.max(last, index);
            // Keeps the closest index strictly beyond the checked one on the requested side.
            if (right ? checked < index && index < selected : selected < index && index < checked) {
                selected = index;
                found = true;
            }
        }
        if (!found) {
            // Wrap around only when the checked tab is the outermost one in that direction
            var edge = right ? last : first;
            if (edge != checked) return List.of();
            selected = right ? first : last;
        }
        // The value -1 makes the step a no-op.
        if (selected == -1) return List.of();
        Entry previous = null;
        Entry next = null;
        // Rebinds every tab so only tabs with the selected index are checked. It also remembers
        // the tab that was checked before, so its hover can be cleared.
        for (var tab : tabs) {
            var targetChecked = tab.toggleDefinition.index(0) == selected;
            if (targetChecked) next = tab;
            else if (tab.toggle.checked()) previous = tab;
            tab.toggle.bindChecked(targetChecked);
            tab.node.properties().addProperty("toggle_state", targetChecked);
        }
        // Happens when no tab carries the selected index.
        if (next == null) return List.of();
        var events = new ArrayList<Event>();
        var target = next;
        var focusTarget = targets().stream()
            .filter(candidate -> candidate.box().node() == target.node)
            .findFirst()
            .orElse(null);
        // A focusable tab gets focus and a synthetic hover at its centre. Without focus, hover is
        // moved by hand through tabHover below.
        if (focusTarget != null) {
            var focusResult = focus(focusTarget);
            if (focusResult != null) {
                var bounds = focusResult.box().bounds();
                events.addAll(hoverAt(
                    bounds.x() + bounds.width() * 0.5f,
                    bounds.y() + bounds.height() * 0.5f,
                    button,
                    timestamp,
                    true
                ).events());
            }
            // The change is reported as selected directly, not through sibling propagation.
            events.add(new Event(next.node, null, new NativeUiToggle.Change(
                next.toggleDefinition.group(), selected, true, false, false
            )));
            return List.copyOf(events);
        }
        events.add(new Event(next.node, null, new NativeUiToggle.Change(
            next.toggleDefinition.group(), selected, true, false, false
        )));
        // Hover changes are delivered like real input, so their mappings run. The old tab is
        // handled first so its hover-out comes before the new tab's hover-in.
        var queued = new ArrayList<Event>();
        if (previous != null) tabHover(previous, true, queued);
        tabHover(next, false, queued);
        events.addAll(deliver(false, queued, button, timestamp, true).events());
        return List.copyOf(events);
    }

    /**
     * Hover-tests at the entry's own centre, so the hit depends only on clipping. The entry is
     * blocked when it is the tab being left or when any of its frames is disabled. An entry with
     * no frame counts as enabled, because allMatch on an empty stream is true.
     */
    private void tabHover(Entry entry, boolean previous, List<Event> events) {
        var bounds = entry.geometry.bounds();
        var x = bounds.x() + bounds.width() * 0.5f;
        var y = bounds.y() + bounds.height() * 0.5f;
        var enabled = frames.stream().filter(frame -> frame.entry == entry).allMatch(Frame::enabled);
        var pointer = entry.input.pointer(
            entry.hovered,
            bounds.contains(x, y) && entry.geometry.insideClip(x, y),
            previous || !enabled,
            0
        );
        entry.hovered = pointer.hover().hovered();
        change(entry, entry.toggle.hover(entry.hovered), events);
        for (var event : pointer.hover().events()) events.add(new Event(entry.node, event, null));
    }

    private static NativeUiFocus.Direction direction(int target) {
        if (target == NativeUiInput.symbol("button.menu_up")) return NativeUiFocus.Direction.UP;
        if (target == NativeUiInput.symbol("button.menu_down")) return NativeUiFocus.Direction.DOWN;
        if (target == NativeUiInput.symbol("button.menu_left")) return NativeUiFocus.Direction.LEFT;
        if (target == NativeUiInput.symbol("button.menu_right")) return NativeUiFocus.Direction.RIGHT;
        return null;
    }

    /**
     * Every focus target in the current layout, with no filter, and empty before the first layout.
     */
    private List<NativeUiFocus.Target> targets() {
        return root == null ? List.of() : NativeUiFocus.targets(root, node -> true);
    }

    NativeUiScene.Node focused() { return focused; }

    /**
     * True only if the node is drawn in at least one enabled frame, so undrawn nodes report false.
     */
    boolean enabled(NativeUiScene.Node node) {
        return frames.stream().anyMatch(frame -> frame.entry.node == node && frame.enabled);
    }

    boolean captures(String target) {
        return router.captures(NativeUiInput.symbol(target));
    }

    /**
     * Structural identity of a node within its parent. The occurrence field separates siblings
     * that are otherwise equal.
     */
    private record Identity(
        String name, String type, String slot, String collection,
        String collectionIndex, int occurrence
    ) {}

    /**
     * In the shown code every event carries exactly one of a button event or a toggle change, with
     * the other null.
     */
    record Event(NativeUiScene.Node node, NativeUiInput.ButtonEvent button, NativeUiToggle.Change change) {
        /**
         * Gives the node's collection_index as an int, or -1 when it is missing, not a JSON
         * number, or written with a fraction or an exponent. For example "3" gives 3 and "2.0"
         * gives -1.
         */
        int collectionIndex() {
            var value = node.properties().get("collection_index");
            if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) return -1;
            var text = value.getAsString();
            if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) return -1;
            try {
                var integer = new BigInteger(text);
                return integer.bitLength() <= (integer.signum() < 0 ? 63 : 64) ? integer.intValue() : -1;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }
    }
    /**
     * consumed tells whether some control handled the input. events are in delivery order.
     */
    record Result(boolean consumed, List<Event> events) {}
    /**
     * enabled comes from the draw, which can differ from the entry's own enabled state.
     */
    private record Frame(Entry entry, boolean enabled) {}

    /**
     * Per-node input state. It is reused across prepare calls while its parsed definitions stay
     * equal, and then only node is rebound.
     */
    private static final class Entry {
        private final List<Identity> key;
        /**
         * Mutable because a reused entry is rebound to the node from the new scene.
         */
        private NativeUiScene.Node node;
        private final NativeUiInput definition;
        private final NativeUiToggle toggleDefinition;
        private final NativeUiButton buttonDefinition;
        private final NativeUiInput.State input;
        private final NativeUiToggle.State toggle;
        private final NativeUiButton.State button;
        /**
         * The node's own enabled flag, apart from what it inherits, kept so changes to it can be
         * detected.
         */
        private boolean ownEnabled;
        private boolean ownVisible;
        private boolean ignored;
        /**
         * Effective visibility including ancestors. It starts true so the first hidden update
         * invalidates the mappings.
         */
        private boolean visible = true;
        private boolean enabled;
        private NativeUiInput.Geometry geometry;
        private boolean hovered;
        /**
         * The last toggle_state read from the scene, or null when it was absent or not a boolean.
         */
        private Boolean binding;

        /**
         * Validates the parsed input options and throws IllegalArgumentException for setups this
         * class cannot dispatch. The exception propagates out of prepare.
         */
        private Entry(List<Identity> key, NativeUiScene.Node node, NativeUiInput input, NativeUiToggle toggle, NativeUiButton button, boolean enabled, BiConsumer<NativeUiScene.Node, Boolean> visibility) {
            this.key = key;
            this.node = node;
            definition = input;
            toggleDefinition = toggle;
            buttonDefinition = button;
            ownEnabled = node.flag("enabled", true);
            ownVisible = node.flag("visible", true);
            ignored = node.flag("ignored", false);
            this.enabled = enabled;
            var options = input.options();
            // A global wildcard would send every button back through global dispatch, so it is
            // rejected.
            if (options.wildcard() && options.wildcardScope() == NativeUiInput.Scope.GLOBAL) {
                throw new IllegalArgumentException("Unsupported recursive native global wildcard");
            }
            // A view-scoped wildcard, or a view-scoped mapping or hover binding whose target is
            // not supported, is rejected.
            if ((options.wildcard() && options.wildcardScope() == NativeUiInput.Scope.VIEW)
                || input.mappings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
                    && !supportsViewTarget(mapping.target()))
                || input.hoverBindings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
                    && !supportsViewTarget(mapping.target()))) {
                throw new IllegalArgumentException("Unsupported native view-owned input");
            }
            // Modal and screen-level dispatch options are not handled here.
            if (options.modal() || options.inlineModal()
                || options.alwaysHandleControllerDirection()
                || options.preventTouchInput()
                || options.gamepadDeflectionMode()) {
                throw new IllegalArgumentException("Unsupported native input screen dispatch");
            }
            this.input = new NativeUiInput.State(input);
            // A toggle in a named grid collection must carry a forced index, so a negative one is
            // rejected.
            if (toggle != null && toggle.forcedIndex() < 0
                && !node.string("toggle_grid_collection_name", "").isEmpty()) {
                throw new IllegalArgumentException("Unsupported native toggle collection index");
            }
            // Toggle and button states exist only when the node has the matching definition, so
            // callers check them for null.
            this.toggle = toggle == null ? null : new NativeUiToggle.State(toggle, 0);
            this.button = button == null ? null : new NativeUiButton.State(button, visibility);
        }
    }
}
