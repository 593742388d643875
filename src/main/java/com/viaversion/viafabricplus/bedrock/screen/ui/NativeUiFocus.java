/*
 * Builds an ordered list of focusable elements from a laid-out box tree, then picks the element
 * that focus should move to for a direction key. Candidates come from a depth-first walk that
 * carries visibility, enabled state, the nearest clipping region and the ancestor chain into each
 * Target. next() applies a per-element override first, then a geometric search (local to a scroll
 * viewport when possible, otherwise global with optional wrap), then focus-container modes such as
 * stop, custom, contained and use_last_focus. History keeps per-container focus memory through
 * weak references; callers report each focus change to it through select() and call remap() after
 * the scene's nodes are replaced, and next() reads it back.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class NativeUiFocus {

    private NativeUiFocus() {
    }

    /** Collects visible, enabled, focus-enabled boxes in focus order. */
    public static List<Target> targets(NativeUiLayout.Box root, Predicate<NativeUiScene.Node> admitted) {
        // Targets are added in depth-first pre-order, so list order follows tree order; the copy
        // is unmodifiable.
        List<Target> result = new ArrayList<>();
        collect(root, null, List.of(), true, true, admitted, result);
        return List.copyOf(result);
    }

    /**
     * A child inherits visibility and enablement from every ancestor, so one hidden node removes
     * its whole subtree. A disabled node still lets its descendants be walked, but none of them
     * can become targets.
     */
    private static void collect(
        NativeUiLayout.Box box,
        Clip clip,
        List<NativeUiLayout.Box> ancestors,
        boolean parentVisible,
        boolean parentEnabled,
        Predicate<NativeUiScene.Node> admitted,
        List<Target> targets
    ) {
        NativeUiScene.Node node = box.node();
        boolean draws = parentVisible && node.flag("visible", true);
        boolean interactive = parentEnabled && node.flag("enabled", true);
        if (!draws || node.flag("ignored", false)) {
            // Invisible or ignored subtrees are skipped entirely.
            return;
        }
        // The target is recorded before its own clip is computed, so its clip is the nearest
        // clipping ancestor's region, never its own.
        if (interactive && node.flag("focus_enabled", false) && admitted.test(node)) {
            targets.add(new Target(box, clip, ancestors));
        }

        // The nearest clipping ancestor replaces the outer clip rather than intersecting with it.
        Clip childClip = clip;
        // Scrolling and clipping elements act as clipping regions for their children.
        if (node.scroll() || node.flag("clips_children", false)) {
            NativeUiLayout.Rect bounds = node.scroll() ? box.scrollViewport() : box.bounds();
            childClip = new Clip(node, bounds);
        }
        // Each child gets an unmodifiable copy of the chain, ordered root first and direct parent
        // last, so siblings never share a mutable list.
        List<NativeUiLayout.Box> nested = new ArrayList<>(ancestors);
        nested.add(box);
        for (NativeUiLayout.Box child : box.children()) {
            collect(child, childClip, List.copyOf(nested), draws, interactive, admitted, targets);
        }
    }

    /** Selects the next target using Bedrock override, wrap, and container rules. */
    public static Target next(
        List<Target> targets,
        NativeUiScene.Node selected,
        Direction direction,
        float viewportWidth,
        float viewportHeight,
        History history
    ) {
        // No candidates means no focus at all, which is distinct from keeping the current focus.
        if (targets.isEmpty()) {
            return null;
        }
        // Matches by node identity; a selection that is no longer a target is treated as having no
        // focus.
        Target current = targets.stream().filter(target -> target.box.node() == selected).findFirst().orElse(null);
        if (current == null) {
            return initial(targets, viewportWidth);
        }
        // The property name depends on the direction, e.g. focus_change_up, and a missing or
        // non-string value reads as empty.
        String override = string(current.box.node(), direction.property);
        if (override.equals(FOCUS_OVERRIDE_STOP)) {
            return current;
        }
        // Takes the first target whose focus_identifier equals the override; if none matches,
        // navigation falls through to geometry.
        if (!override.isEmpty()) {
            for (Target target : targets) {
                if (string(target.box.node(), "focus_identifier").equals(override)) {
                    return target;
                }
            }
        }

        // Wrap defaults to on and is read from the current element itself, not from its container.
        boolean wrap = current.box.node().flag("focus_wrap_enabled", true);
        Target target = null;
        Map<NativeUiScene.Node, Target> indexedTargets = new IdentityHashMap<>();
        for (Target candidate : targets) {
            indexedTargets.put(candidate.box.node(), candidate);
        }
        // A navigation inside a scroll viewport is local and does not wrap to the outer screen.
        for (int index = current.ancestors.size() - 1; index >= 0; index--) {
            NativeUiLayout.Box ancestor = current.ancestors.get(index);
            if (!ancestor.node().scroll()) {
                continue;
            }
            NativeUiLayout.Box viewport = NativeUiScroll.descendant(
                ancestor,
                string(ancestor.node(), "scroll_view_port")
            );
            if (viewport != null) {
                wrap = false;
                List<Target> subtree = new ArrayList<>();
                subtree(viewport, indexedTargets, subtree);
                // Visible-corner filtering is off here, so content scrolled outside the viewport
                // can still be reached.
                target = geometry(subtree, current, direction, viewportWidth, viewportHeight, false, false, false);
                if (target != null) {
                    break;
                }
            }
        }
        if (target == null) {
            target = geometry(targets, current, direction, viewportWidth, viewportHeight, wrap, true, false);
        }
        if (target == null) {
            return current;
        }

        // Each group is the nearest focus_container, counting the element itself.
        NativeUiScene.Node currentGroup = group(current);
        NativeUiScene.Node candidateGroup = group(target);
        // Inside one container with wrap disabled, a result lying behind the current element (for
        // example, moving DOWN from y=100 to a target at y=20) came from wrapping and is refused.
        if (currentGroup == candidateGroup && currentGroup != null
            && !currentGroup.flag("focus_wrap_enabled", true) && backwards(current, target, direction)) {
            return current;
        }
        if (currentGroup == candidateGroup || currentGroup == null) {
            return target;
        }

        // The mode key is per direction, e.g. focus_navigation_mode_left.
        String containerMode = string(currentGroup, "focus_navigation_mode_" + direction.name().toLowerCase(Locale.ROOT));
        if (containerMode.equals("stop")) {
            return current;
        }
        if (containerMode.equals("custom")) {
            JsonElement custom = currentGroup.properties().get("focus_container_custom_" + direction.name().toLowerCase(Locale.ROOT));
            if (custom == null || !custom.isJsonArray() || custom.getAsJsonArray().asList().stream().noneMatch(JsonElement::isJsonObject)) {
                // Custom mode with only malformed entries behaves like the default navigation above.
                return target;
            }
            // If no custom entry yields a target, the contained and use_last_focus rules below
            // still apply.
            Target customTarget = custom(targets, current, currentGroup, direction, history);
            if (customTarget != null) {
                return customTarget;
            }
        }

        if (candidateGroup == null) {
            return target;
        }
        // within() checks ancestors only, so a target inside a nested container of the current
        // group still counts as contained.
        if (containerMode.equals("contained") && !within(target, currentGroup)) {
            return current;
        }
        // Only on entering the candidate container from outside; a remembered element takes
        // precedence over the geometric result.
        if (candidateGroup.flag("use_last_focus", false) && !within(current, candidateGroup)) {
            Target remembered = history.remembered(targets, candidateGroup);
            if (remembered != null) {
                return remembered;
            }
        }
        return target;
    }

    /**
     * Candidates are ranked row-major. With viewportWidth 320, a box at (10,20) scores
     * 20*320+10=6410 and one at (300,19) scores 6380, so the higher one wins. Ties keep the
     * earlier target in tree order.
     */
    private static Target initial(List<Target> targets, float viewportWidth) {
        // Prefers the highest default-focus precedence and then visual reading order.
        int highest = 0;
        for (Target target : targets) {
            highest = Math.max(highest, precedence(target.box.node()));
        }
        Target best = null;
        float bestOrder = Float.MAX_VALUE;
        for (Target candidate : targets) {
            if (precedence(candidate.box.node()) != highest) {
                continue;
            }
            NativeUiLayout.Rect bounds = candidate.box.bounds();
            float order = bounds.y() * viewportWidth + bounds.x();
            if (order < bestOrder) {
                best = candidate;
                bestOrder = order;
            }
        }
        return best;
    }

    private static int precedence(NativeUiScene.Node node) {
        JsonElement value = node.properties().get("default_focus_precedence");
        // Exact integer domain; fractions, exponents, or >64-bit numbers remain ordinary candidates.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return 0;
        }
        try {
            BigInteger integer = new BigInteger(value.getAsString());
            return integer.bitLength() <= 63 ? integer.intValue() : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Collects, in pre-order, the targets whose nodes lie under the given box, using the identity
     * map for lookup.
     */
    private static void subtree(NativeUiLayout.Box box, Map<NativeUiScene.Node, Target> indexedTargets, List<Target> result) {
        Target target = indexedTargets.get(box.node());
        if (target != null) {
            result.add(target);
        }
        for (NativeUiLayout.Box child : box.children()) {
            subtree(child, indexedTargets, result);
        }
    }

    /**
     * Compares top-left corners only. True when the target lies opposite to the direction of
     * travel.
     */
    private static boolean backwards(Target current, Target target, Direction direction) {
        NativeUiLayout.Rect from = current.box.bounds();
        NativeUiLayout.Rect to = target.box.bounds();
        return switch (direction) {
            case UP -> from.y() < to.y();
            case DOWN -> to.y() < from.y();
            case LEFT -> from.x() < to.x();
            case RIGHT -> to.x() < from.x();
        };
    }

    private static NativeUiScene.Node group(Target target) {
        if (target.box.node().flag("focus_container", false)) {
            return target.box.node();
        }
        for (int i = target.ancestors.size() - 1; i >= 0; i--) {
            NativeUiScene.Node node = target.ancestors.get(i).node();
            if (node.flag("focus_container", false)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Strict ancestry: the container's own element is not within itself.
     */
    private static boolean within(Target target, NativeUiScene.Node container) {
        return target.ancestors.stream().anyMatch(ancestor -> ancestor.node() == container);
    }

    /**
     * Entries are tried in declaration order and the first that yields a target wins. An entry
     * with focus_id_inside matches by node name within the named group (or globally) and moves on
     * if nothing matches. An entry with only a group name picks that group's remembered element or
     * the target whose centre is closest. An entry with both fields empty yields nothing.
     */
    private static Target custom(
        List<Target> targets,
        Target current,
        NativeUiScene.Node sourceGroup,
        Direction direction,
        History history
    ) {
        JsonElement custom = sourceGroup.properties().get("focus_container_custom_" + direction.name().toLowerCase(Locale.ROOT));
        if (custom == null || !custom.isJsonArray()) {
            return null;
        }
        for (JsonElement entryElement : custom.getAsJsonArray()) {
            if (!entryElement.isJsonObject()) {
                continue;
            }
            String group = string(entryElement.getAsJsonObject(), "other_focus_container_name");
            String identifier = string(entryElement.getAsJsonObject(), "focus_id_inside");
            // Empty group names search globally and keep traversing declared entries.
            List<Target> groupTargets = targets.stream()
                .filter(target -> group.isEmpty() || (group(target) != null && group(target).name().equals(group)))
                .toList();
            if (!identifier.isEmpty()) {
                for (Target candidate : groupTargets) {
                    if (candidate.box.node().name().equals(identifier)) {
                        return candidate;
                    }
                }
                continue;
            }
            if (!group.isEmpty() && !groupTargets.isEmpty()) {
                // The container of the first matching target stands for the whole named group.
                NativeUiScene.Node candidateGroup = group(groupTargets.getFirst());
                if (candidateGroup.flag("use_last_focus", false) && !within(current, candidateGroup)) {
                    Target remembered = history.remembered(targets, candidateGroup);
                    if (remembered != null) {
                        return remembered;
                    }
                }
                Edges from = edges(current.box.bounds());
                Target nearest = null;
                float distance = Float.MAX_VALUE;
                for (Target candidate : groupTargets) {
                    Edges to = edges(candidate.box.bounds());
                    float dx = to.centerX - from.centerX;
                    float dy = to.centerY - from.centerY;
                    float squared = dx * dx + dy * dy;
                    // Squared distances are compared directly, which avoids a square root without
                    // changing the order.
                    if (squared < distance) {
                        nearest = candidate;
                        distance = squared;
                    }
                }
                if (nearest != null) {
                    return nearest;
                }
            }
        }
        return null;
    }

    /**
     * Measures from a probe point just inside the current element's leading edge to the nearest
     * point on each candidate's facing edge. Example moving RIGHT from a 40x20 box at (0,0): the
     * centre is (20,10) and the probe is (38,10). For a candidate at (60,30), 40x20, the nearest
     * point is (60,30), dx=22 and dy=20, giving a distance of about 29.7 and a cosine of about
     * 0.74, so it is accepted. A candidate whose left edge is at 30 gives a negative dx and is
     * rejected.
     */
    private static Target geometry(
        List<Target> targets,
        Target current,
        Direction direction,
        float width,
        float height,
        boolean wrap,
        boolean requireVisibleCorner,
        boolean alreadyWrapped
    ) {
        Edges source = edges(current.box.bounds());
        boolean vertical = direction == Direction.UP || direction == Direction.DOWN;
        boolean negative = direction == Direction.UP || direction == Direction.LEFT;
        // On the wrapped pass, the origin moves to the opposite screen edge along the axis of
        // travel (width for LEFT, 0 for RIGHT), while the cross axis keeps the current element's
        // centre.
        float originX = alreadyWrapped && !vertical ? (negative ? width : 0.0f) : source.centerX;
        float originY = alreadyWrapped && vertical ? (negative ? height : 0.0f) : source.centerY;
        // The probe sits 2 units short of the current element's leading edge, so touching
        // neighbours still give a positive offset.
        float probeX = !alreadyWrapped && !vertical
            ? (negative ? originX - (source.halfWidth - 2.0f) : originX + (source.halfWidth - 2.0f))
            : originX;
        float probeY = !alreadyWrapped && vertical
            ? (negative ? originY - (source.halfHeight - 2.0f) : originY + (source.halfHeight - 2.0f))
            : originY;
        // Uses the vector from the origin to the current element's leading corner; its normalised
        // component along the axis caps the cosine threshold below the epsilon when that corner
        // points backwards.
        float boundaryX = (negative ? source.left : source.right) - originX;
        float boundaryY = (negative ? source.top : source.bottom) - originY;
        float boundaryLength = length(boundaryX, boundaryY);
        // The epsilon admits geometrically tangent targets.
        float cosineThreshold = Math.min(
            0.02f,
            (negative ? -1.0f : 1.0f) * (
                vertical
                    ? (boundaryLength <= 0.0001f ? boundaryY : boundaryY / boundaryLength)
                    : (boundaryLength <= 0.0001f ? boundaryX : boundaryX / boundaryLength)
            )
        );

        Target nearest = null;
        Target bestAlignment = null;
        float bestDistance = 1_000_000.0f;
        float bestAlignmentScore = 1_000_000.0f;

        for (Target candidate : targets) {
            // The wrapped pass skips candidates in the same clip region as the current element, so
            // wrapping leaves that region.
            if (candidate.box.node() == current.box.node() || (alreadyWrapped && current.clip != null
                && candidate.clip != null && current.clip.owner == candidate.clip.owner)) {
                continue;
            }
            Edges edges = edges(candidate.box.bounds());
            if (requireVisibleCorner && candidate.clip != null && !visibleCorner(candidate.clip.bounds, edges)) {
                continue;
            }
            // Vertical moves clamp the probe's x into the candidate's horizontal span and aim at
            // its near edge (bottom for UP, top for DOWN); horizontal moves do the same with the
            // axes swapped.
            float targetX = vertical
                ? Math.clamp(probeX, edges.left, edges.right)
                : (negative ? edges.right : edges.left);
            float targetY = vertical
                ? (negative ? edges.bottom : edges.top)
                : Math.clamp(probeY, edges.top, edges.bottom);
            float dx = targetX - probeX;
            float dy = targetY - probeY;
            float distance = length(dx, dy);
            // A zero distance counts as perfectly aligned, avoiding a division by zero.
            float cosine = distance <= Math.ulp(1.0f)
                ? 1.0f
                : (negative ? -1.0f : 1.0f) * (vertical ? dy / distance : dx / distance);
            if (cosineThreshold <= cosine) {
                float alignmentScore = 1.0f - cosine;
                if (alignmentScore < bestAlignmentScore) {
                    bestAlignmentScore = alignmentScore;
                    bestAlignment = candidate;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = candidate;
                }
            }
        }
        // The nearest accepted candidate wins; best alignment matters only if every accepted
        // distance reaches the initial 1,000,000 bound.
        if (nearest != null) {
            return nearest;
        }
        if (bestAlignment != null) {
            return bestAlignment;
        }
        // Wrapping recurses at most once, because the nested call passes alreadyWrapped=true.
        return !alreadyWrapped && wrap
            ? geometry(targets, current, direction, width, height, wrap, requireVisibleCorner, true)
            : null;
    }

    private static String string(NativeUiScene.Node node, String key) {
        return string(node.properties(), key);
    }

    /**
     * A missing, non-primitive or non-string value reads as an empty string, which callers treat
     * as unset.
     */
    private static String string(JsonObject properties, String key) {
        JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString()
            : "";
    }

    private static float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    private static Edges edges(NativeUiLayout.Rect bounds) {
        float halfWidth = bounds.width() * 0.5f;
        float halfHeight = bounds.height() * 0.5f;
        float centerX = bounds.x() + halfWidth;
        float centerY = bounds.y() + halfHeight;
        return new Edges(centerX, centerY, halfWidth, halfHeight,
            centerX - halfWidth, centerX + halfWidth, centerY - halfHeight, centerY + halfHeight);
    }

    /**
     * Passes if any corner of the candidate lies inside the clip; edges are inclusive, so a corner
     * exactly on the boundary counts.
     */
    private static boolean visibleCorner(NativeUiLayout.Rect clip, Edges edges) {
        return contains(clip, edges.left, edges.top)
            || contains(clip, edges.right, edges.top)
            || contains(clip, edges.left, edges.bottom)
            || contains(clip, edges.right, edges.bottom);
    }

    private static boolean contains(NativeUiLayout.Rect bounds, float x, float y) {
        return bounds.x() <= x && x <= bounds.x() + bounds.width()
            && bounds.y() <= y && y <= bounds.y() + bounds.height();
    }

    public enum Direction {
        UP("focus_change_up"), DOWN("focus_change_down"), LEFT("focus_change_left"), RIGHT("focus_change_right");

        /**
         * Key of the per-element override property read for this direction.
         */
        private final String property;

        Direction(String property) {
            this.property = property;
        }
    }

    /**
     * Ancestors run root first and exclude the box itself; clip is null when no ancestor clips.
     */
    public record Target(NativeUiLayout.Box box, Clip clip, List<NativeUiLayout.Box> ancestors) {
    }

    public record Clip(NativeUiScene.Node owner, NativeUiLayout.Rect bounds) {
    }

    private record Edges(float centerX, float centerY, float halfWidth, float halfHeight,
                         float left, float right, float top, float bottom) {
    }

    /** Focus history keyed by focus containers. */
    public static final class History {
        /**
         * Per container, the most recently left elements come first, capped at 50. Weak references
         * do not keep replaced nodes alive.
         */
        private final Map<NativeUiScene.Node, ArrayDeque<WeakReference<NativeUiScene.Node>>> recent = new IdentityHashMap<>();
        /**
         * Per container, the element that held focus when focus last left that container.
         */
        private final Map<NativeUiScene.Node, WeakReference<NativeUiScene.Node>> remembered = new IdentityHashMap<>();
        private Target selected;

        public void select(Target target) {
            // Reselecting the same node records nothing. Clearing focus with null still records
            // the previous node.
            if (selected != null && (target == null || selected.box.node() != target.box.node())) {
                List<NativeUiScene.Node> groups = new ArrayList<>();
                // Every enclosing container is updated, not just the nearest one.
                if (selected.box.node().flag("focus_container", false)) groups.add(selected.box.node());
                for (NativeUiLayout.Box ancestor : selected.ancestors) {
                    if (ancestor.node().flag("focus_container", false)) groups.add(ancestor.node());
                }
                for (NativeUiScene.Node group : groups) {
                    ArrayDeque<WeakReference<NativeUiScene.Node>> history = recent.computeIfAbsent(group, ignored -> new ArrayDeque<>());
                    history.addFirst(new WeakReference<>(selected.box.node()));
                    if (history.size() > 50) history.removeLast();
                    // The remembered target only changes when focus leaves the current container.
                    if (target == null || group(selected) != group(target)) {
                        remembered.put(group, new WeakReference<>(selected.box.node()));
                    }
                }
            }
            selected = target;
        }

        /**
         * Rebuilds both maps through the old-to-new node map after the scene is replaced. Groups
         * with no replacement, or that are no longer focus containers, are dropped. Remembered
         * nodes with no replacement become empty references that never match a target. The
         * selection is then looked up among the new targets and becomes null if it is gone.
         */
        public void remap(Map<NativeUiScene.Node, NativeUiScene.Node> replacements, List<Target> targets) {
            Map<NativeUiScene.Node, ArrayDeque<WeakReference<NativeUiScene.Node>>> updatedRecent = new IdentityHashMap<>();
            for (var entry : recent.entrySet()) {
                NativeUiScene.Node group = replacements.get(entry.getKey());
                if (group == null || !group.flag("focus_container", false)) continue;
                ArrayDeque<WeakReference<NativeUiScene.Node>> values = new ArrayDeque<>();
                for (WeakReference<NativeUiScene.Node> value : entry.getValue()) {
                    values.addLast(new WeakReference<>(replacements.get(value.get())));
                }
                updatedRecent.put(group, values);
            }
            recent.clear();
            recent.putAll(updatedRecent);
            Map<NativeUiScene.Node, WeakReference<NativeUiScene.Node>> updatedRemembered = new IdentityHashMap<>();
            for (var entry : remembered.entrySet()) {
                NativeUiScene.Node group = replacements.get(entry.getKey());
                if (group != null && group.flag("focus_container", false)) {
                    updatedRemembered.put(group, new WeakReference<>(replacements.get(entry.getValue().get())));
                }
            }
            remembered.clear();
            remembered.putAll(updatedRemembered);
            NativeUiScene.Node replacement = selected == null ? null : replacements.get(selected.box.node());
            selected = targets.stream().filter(target -> target.box.node() == replacement).findFirst().orElse(null);
        }

        /**
         * Tries the remembered element first, then the newest entry in recent that is still a
         * current target, and returns null if neither is found.
         */
        private Target remembered(List<Target> targets, NativeUiScene.Node group) {
            WeakReference<NativeUiScene.Node> preferred = remembered.get(group);
            NativeUiScene.Node identity = preferred == null ? null : preferred.get();
            for (Target target : targets) {
                if (target.box.node() == identity) {
                    return target;
                }
            }
            ArrayDeque<WeakReference<NativeUiScene.Node>> values = recent.get(group);
            if (values != null) {
                for (WeakReference<NativeUiScene.Node> value : values) {
                    NativeUiScene.Node node = value.get();
                    for (Target target : targets) {
                        if (target.box.node() == node) {
                            return target;
                        }
                    }
                }
            }
            return null;
        }
    }

    private static final String FOCUS_OVERRIDE_STOP = "FOCUS_OVERRIDE_STOP";
}
