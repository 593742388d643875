/*
 * Two passes decide what a native UI tree shows. updateSliderStates runs over scene nodes and
 * writes the visible flag of slider and slider_box state children to match hover, selection and
 * the enabled flag; it keeps each node's own flag in visible_when_active. draws walks the laid-out
 * box tree and skips invisible, ignored or hidden subtrees. It also skips state children that are
 * not selected for the current enabled or hover state, and hides scrollbars when there is nothing
 * to scroll. Each remaining box becomes a Draw with its accumulated opacity and enabled flag, and
 * the list is sorted by layer.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Decides which controls of a native UI tree are shown and in which order they are drawn.
 */
public final class NativeUiPresentation {

    /**
     * Each entry names a node property whose string value is the name of a state child.
     */
    private static final List<String> SLIDER_STATES = List.of(
            "default_control",
            "hover_control"
    );

    private static final List<String> THUMB_STATES = List.of(
            "default_control",
            "hover_control",
            "locked_control",
            "indent_control"
    );

    private NativeUiPresentation() {
    }

    public static boolean updateSliderStates(NativeUiScene.Node root, Predicate<NativeUiScene.Node> hovered,
            Predicate<NativeUiScene.Node> selected) {
        return updateSliderStates(root, true, true, false, null, hovered, selected);
    }

    private static boolean updateSliderStates(
            NativeUiScene.Node node,
            boolean inheritedVisible,
            boolean inheritedEnabled,
            boolean stateBranch,
            Boolean activeState,
            Predicate<NativeUiScene.Node> hovered,
            Predicate<NativeUiScene.Node> selected
    ) {
        // A named state child is forced by activeState. Its descendants use their saved
        // visible_when_active, or their own visible flag if nothing is saved yet.
        boolean ownVisible = activeState != null
                ? activeState
                : stateBranch
                ? node.flag("visible_when_active", node.flag("visible", true))
                : node.flag("visible", true);
        boolean visible = inheritedVisible && ownVisible && !node.flag("ignored", false);
        boolean changed = false;
        // Only nodes inside a state branch are rewritten. Their first visible value is saved so
        // later passes read the original rather than the overwritten flag. The method returns true
        // only if some flag changed.
        if (stateBranch && node.flag("visible", true) != visible) {
            if (!node.properties().has("visible_when_active")) {
                node.properties().addProperty("visible_when_active", node.flag("visible", true));
            }
            node.properties().addProperty("visible", visible);
            changed = true;
        }
        boolean enabled = inheritedEnabled && node.flag("enabled", true);
        List<String> states = switch (node.type()) {
            case "slider" -> SLIDER_STATES;
            case "slider_box" -> THUMB_STATES;
            default -> List.of();
        };
        String selectedName = "";
        if (!states.isEmpty()) {
            // For a thumb, locked beats indent (selected), which beats hover, which beats default;
            // a slider uses only hover or default.
            String selectedProperty = node.type().equals("slider_box")
                    ? !enabled ? "locked_control"
                    : selected.test(node) ? "indent_control"
                    : hovered.test(node) ? "hover_control" : "default_control"
                    : hovered.test(node) ? "hover_control" : "default_control";
            selectedName = node.string(selectedProperty, "");
        }
        for (NativeUiScene.Node child : node.children()) {
            Boolean active = null;
            // A child counts as a state child if any state property names it, and it is active
            // only if it is the selected one. If the selected property is missing, selectedName is
            // empty and every state child becomes inactive.
            for (String state : states) {
                String name = node.string(state, "");
                if (!name.isEmpty() && name.equals(child.name())) {
                    active = name.equals(selectedName);
                    break;
                }
            }
            // Once a state child is entered, stateBranch stays true for its whole subtree.
            changed |= updateSliderStates(child, visible, enabled, stateBranch || active != null, active, hovered, selected);
        }
        return changed;
    }

    public static List<Draw> draws(NativeUiLayout.Box root, Predicate<NativeUiLayout.Box> hovered) {
        // The default opacity uses the node's alpha for both current and potential.
        return draws(root, hovered, node -> new Opacity(node.number("alpha", 1.0f), node.number("alpha", 1.0f)));
    }

    public static List<Draw> draws(
            NativeUiLayout.Box root,
            Predicate<NativeUiLayout.Box> hovered,
            Function<NativeUiScene.Node, Opacity> opacity
    ) {
        return draws(root, hovered, opacity, node -> false);
    }

    public static List<Draw> draws(
            NativeUiLayout.Box root,
            Predicate<NativeUiLayout.Box> hovered,
            Function<NativeUiScene.Node, Opacity> opacity,
            Predicate<NativeUiScene.Node> retainedButtons
    ) {
        List<Draw> result = new ArrayList<>();
        // The root starts fully opaque and enabled. The identity set collects scrollbar nodes to
        // hide during the walk.
        collect(root, new Opacity(1.0f, 1.0f), true, hovered, opacity, retainedButtons,
                Collections.newSetFromMap(new IdentityHashMap<>()), result);
        // List.sort is stable, so draws on the same layer keep their pre-order tree order.
        result.sort(Comparator.comparingDouble(draw -> draw.box().layer()));
        return result;
    }

    private static void collect(
            NativeUiLayout.Box box,
            Opacity inheritedAlpha,
            boolean inheritedEnabled,
            Predicate<NativeUiLayout.Box> hovered,
            Function<NativeUiScene.Node, Opacity> opacity,
            Predicate<NativeUiScene.Node> retainedButtons,
            Set<NativeUiScene.Node> hidden,
            List<Draw> result
    ) {
        NativeUiScene.Node node = box.node();
        if (hidden.contains(node) || !node.flag("visible", true) || node.flag("ignored", false)) {
            return;
        }
        // When the content fits (maximum scroll 0) and the scrollbar is not forced, the whole
        // panel is hidden if it is named; otherwise the track and box are hidden one by one. They
        // are descendants, so the walk reaches them after they are added.
        if (node.scroll() && !node.flag("scrollbar_always_visible", false) && NativeUiScroll.maximum(box) == 0.0f) {
            NativeUiLayout.Box panel = NativeUiScroll.descendant(box, node.string("scroll_box_and_track_panel", ""));
            if (panel != null) {
                hidden.add(panel.node());
            } else {
                for (String property : List.of("scrollbar_track", "scrollbar_box")) {
                    NativeUiLayout.Box control = NativeUiScroll.descendant(box, node.string(property, ""));
                    if (control != null) {
                        hidden.add(control.node());
                    }
                }
            }
        }
        Opacity local = opacity.apply(node);
        // Local factors are clamped to [0,1] and multiplied down the tree; for example, parent 0.5
        // times local 0.4 gives 0.2.
        Opacity alpha = new Opacity(
                inheritedAlpha.current * Math.clamp(local.current, 0.0f, 1.0f),
                inheritedAlpha.potential * Math.clamp(local.potential, 0.0f, 1.0f)
        );
        boolean enabled = inheritedEnabled && node.flag("enabled", true);
        // A box is dropped only when its potential opacity is 0; a current opacity of 0 with a
        // non-zero potential still produces a Draw.
        if (alpha.potential > 0.0f) {
            result.add(new Draw(box, alpha.current, alpha.potential, enabled));
        }
        // Children inherit this node's opacity only with propagate_alpha, otherwise the parent's;
        // a zero potential prunes the whole subtree.
        Opacity childAlpha = node.flag("propagate_alpha", false) ? alpha : inheritedAlpha;
        if (childAlpha.potential == 0.0f) {
            return;
        }
        boolean isHovered = node.interactive() && hovered.test(box);
        Set<String> excluded = new HashSet<>();
        // Ordinary controls keep only their locked, hover or default child. Sliders are excluded
        // here, and so are nodes the retainedButtons predicate matches, which keep every state
        // child.
        if (!node.type().equals("slider") && !node.type().equals("slider_box") && !retainedButtons.test(node)) {
            select(node, excluded,
                    !enabled ? "locked_control" : isHovered ? "hover_control" : "default_control",
                    "default_control", "default_control", "hover_control", "pressed_control", "locked_control");
        }
        if (node.type().equals("toggle")) {
            // For example, a checked, disabled, hovered toggle selects
            // checked_locked_hover_control and falls back to checked_control.
            String state = node.flag("toggle_state", false) ? "checked" : "unchecked";
            select(node, excluded,
                    state + (!enabled ? "_locked" : "") + (isHovered ? "_hover" : "") + "_control",
                    state + "_control", "checked_control", "unchecked_control", "checked_hover_control",
                    "unchecked_hover_control", "checked_locked_control", "unchecked_locked_control",
                    "checked_locked_hover_control", "unchecked_locked_hover_control");
        }
        if (node.type().equals("slider")) {
            select(node, excluded, isHovered ? "background_hover_control" : "background_control",
                    "background_control", "background_control", "background_hover_control");
            select(node, excluded, isHovered ? "progress_hover_control" : "progress_control",
                    "progress_control", "progress_control", "progress_hover_control");
        }
        // An edit box with an input property does not draw its text and placeholder children.
        if (node.type().equals("edit_box") && node.properties().has("input")) {
            excluded.add(node.string("text_control", ""));
            excluded.add(node.string("place_holder_control", ""));
        }
        for (NativeUiLayout.Box child : box.children()) {
            if (!excluded.contains(child.node().name())) {
                collect(child, childAlpha, enabled, hovered, opacity, retainedButtons, hidden, result);
            }
        }
    }

    /**
     * Excludes every named state child except the selected one. When the selected property is
     * empty, the fallback property's child is kept instead; when both are empty, every named state
     * child is excluded.
     */
    private static void select(NativeUiScene.Node node, Set<String> excluded, String selectedProperty, String fallbackProperty, String... states) {
        String selected = node.string(selectedProperty, "");
        if (selected.isEmpty()) {
            selected = node.string(fallbackProperty, "");
        }
        for (String state : states) {
            String name = node.string(state, "");
            if (!name.isEmpty() && !name.equals(selected)) {
                excluded.add(name);
            }
        }
    }

    /**
     * Two opacity factors that are multiplied separately down the tree; a zero potential removes
     * the box from the draw list.
     */
    public record Opacity(float current, float potential) {
    }

    /**
     * One box to draw with its accumulated opacities and inherited enabled flag.
     */
    public record Draw(NativeUiLayout.Box box, float alpha, float potential, boolean enabled) {
    }
}
