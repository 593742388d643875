/*
 * Tracks which controls of a UI node tree have been destroyed by animations and keeps that state
 * across tree rebuilds. The constructor records each node's ancestor path and gives the animations
 * a destroy callback that resolves a control by name, marks it ignored and remembers it. When a
 * new root arrives, nodes of the old and new trees are paired by a path of identities, so
 * destroyed controls stay hidden and animation state carries over. The active checks then report
 * whether any visible content remains.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class NativeUiAnimationLifecycle {
    private final NativeUiAnimations animations;
    /**
     * Maps each node to the list of nodes from the root down to and including itself; it must be
     * rebuilt whenever the root changes.
     */
    private final Map<NativeUiScene.Node, List<NativeUiScene.Node>> paths = new IdentityHashMap<>();
    private final Set<NativeUiScene.Node> destroyed = Collections.newSetFromMap(new IdentityHashMap<>());
    private NativeUiScene.Node root;

    public NativeUiAnimationLifecycle(final NativeUiScene.Node root) {
        this.root = root;
        collect(root, List.of());
        // The callback resolves the name against the calling node's path and returns false when no
        // control matches, leaving the tree untouched.
        animations = new NativeUiAnimations((node, name) -> {
            final NativeUiScene.Node control = target(paths.get(node), name);
            if (control == null) return false;
            control.properties().addProperty("ignored", true);
            destroyed.add(control);
            return true;
        });
    }

    public void advance(final long elapsedNanos) {
        animations.advance(root, elapsedNanos);
    }

    public NativeUiAnimations animations() {
        return animations;
    }

    public void replaceRoot(final NativeUiScene.Node root, final long elapsedNanos) {
        // Advancing first brings the old tree up to the given time before its nodes are indexed
        // and paired.
        advance(elapsedNanos);
        final Map<List<Identity>, NativeUiScene.Node> previous = new HashMap<>();
        final Map<List<Identity>, NativeUiScene.Node> current = new HashMap<>();
        index(this.root, List.of(), 0, previous);
        index(root, List.of(), 0, current);
        final Map<NativeUiScene.Node, NativeUiScene.Node> replacements = new IdentityHashMap<>();
        final Set<NativeUiScene.Node> retainedDestroyed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final Map.Entry<List<Identity>, NativeUiScene.Node> control : current.entrySet()) {
            final NativeUiScene.Node old = previous.get(control.getKey());
            final NativeUiScene.Node node = control.getValue();
            // A destroyed control stays destroyed in the new tree only if its animation_program is
            // equal in both, null included; a changed program revives it.
            if (old != null && destroyed.contains(old)
                    && Objects.equals(old.properties().get("animation_program"), node.properties().get("animation_program"))) {
                node.properties().addProperty("ignored", true);
                retainedDestroyed.add(node);
            }
            // Unmatched new nodes map to themselves, so reconcile sees every current node exactly
            // once.
            replacements.put(old == null ? node : old, node);
        }
        animations.reconcile(replacements, elapsedNanos);
        destroyed.clear();
        destroyed.addAll(retainedDestroyed);
        this.root = root;
        // Paths are rebuilt after the swap so later destroy callbacks search the new tree.
        paths.clear();
        collect(root, List.of());
    }

    private static void index(
            final NativeUiScene.Node node,
            final List<Identity> ancestors,
            final int occurrence,
            final Map<List<Identity>, NativeUiScene.Node> controls
    ) {
        final List<Identity> path = new ArrayList<>(ancestors);
        path.add(identity(node, occurrence));
        controls.put(List.copyOf(path), node);
        final Map<Identity, Integer> occurrences = new HashMap<>();
        for (final NativeUiScene.Node child : node.children()) {
            // Siblings are counted by their identity with occurrence zero, so two children sharing
            // name, type, slot and collection get occurrences 0 and 1 in child order.
            final int index = occurrences.merge(identity(child, 0), 1, Integer::sum) - 1;
            index(child, path, index, controls);
        }
    }

    private static Identity identity(final NativeUiScene.Node node, final int occurrence) {
        // A missing slot or collection becomes the text "null", so absent properties still compare
        // equal between the two trees.
        return new Identity(
                node.name(),
                node.type(),
                String.valueOf(node.properties().get("inventory_slot")),
                String.valueOf(node.properties().get("collection")),
                occurrence
        );
    }

    private record Identity(String name, String type, String slot, String collection, int occurrence) {
    }

    boolean active() {
        return active(root);
    }

    private static boolean active(final NativeUiScene.Node node) {
        // Ignored or hidden nodes hide their whole subtree, whatever the children's flags are.
        if (node.flag("ignored", false) || !node.flag("visible", true)) return false;
        // A factory control counts as active as soon as any of its children is visible.
        if (!node.string("factory_name", "").isEmpty()) {
            return node.children().stream().anyMatch(NativeUiAnimationLifecycle::visible);
        }
        // A visible leaf counts as active; otherwise at least one child must itself be active.
        return node.children().isEmpty() || node.children().stream().anyMatch(NativeUiAnimationLifecycle::active);
    }

    private static boolean visible(final NativeUiScene.Node node) {
        return !node.flag("ignored", false) && node.flag("visible", true);
    }

    private void collect(final NativeUiScene.Node node, final List<NativeUiScene.Node> ancestors) {
        final List<NativeUiScene.Node> path = new ArrayList<>(ancestors);
        path.add(node);
        paths.put(node, List.copyOf(path));
        for (final NativeUiScene.Node child : node.children()) collect(child, path);
    }

    /**
     * Ancestors are checked nearest first, starting with the node itself; only when none matches
     * is each path entry's subtree searched depth first, again from the nearest entry outward.
     */
    private static NativeUiScene.Node target(final List<NativeUiScene.Node> path, final String name) {
        for (int index = path.size() - 1; index >= 0; --index) {
            final NativeUiScene.Node node = path.get(index);
            if (matches(node, name)) return node;
        }
        for (int index = path.size() - 1; index >= 0; --index) {
            final NativeUiScene.Node found = descendant(path.get(index), name);
            if (found != null) return found;
        }
        return null;
    }

    private static NativeUiScene.Node descendant(final NativeUiScene.Node node, final String name) {
        if (matches(node, name)) return node;
        for (final NativeUiScene.Node child : node.children()) {
            final NativeUiScene.Node found = descendant(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean matches(final NativeUiScene.Node node, final String name) {
        // Accepts the exact name or a namespaced name ending in ".<name>".
        return node.name().equals(name) || node.name().endsWith("." + name);
    }
}
