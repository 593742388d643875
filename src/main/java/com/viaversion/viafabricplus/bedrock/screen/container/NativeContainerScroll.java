/*
 * Keeps per-view scroll offsets for a native UI scene and turns wheel, press, drag and reveal
 * input into new offsets. offsets must run after each scene rebuild. It indexes every scroll node
 * by a path string and returns each node's stored offset. It also moves the animation target to
 * the new node that has the same path. The input methods find a box in the layout tree, read its
 * offset through that path and write it back clamped to between 0 and NativeUiScroll.maximum.
 * dragging holds a path rather than a box, so a drag keeps working after the scene is rebuilt.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

final class NativeContainerScroll {
    // Scroll positions are keyed by the node path, so they survive rebuilding the scene.
    private final Map<String, Float> positions = new HashMap<>();
    /**
     * Holds only scroll nodes of the most recent offsets call; a box whose node is absent has no
     * path, so its offset lookups use a null key.
     */
    private final Map<NativeUiScene.Node, String> paths = new IdentityHashMap<>();
    /**
     * Path of the view whose scrollbar is being dragged; null when no drag is active, so drag and
     * release do nothing.
     */
    private String dragging;
    /**
     * Scroll node whose offset input most recently targeted or changed.
     */
    private NativeUiScene.Node animationTarget;
    /**
     * Distance along the track from the thumb start to the pointer at press time; drag reuses it
     * so the same point of the thumb stays under the pointer.
     */
    private float grab;

    Map<NativeUiScene.Node, Float> offsets(final NativeUiScene.Node root) {
        // The old target's path is read before clearing, because the old node object will not
        // appear in the rebuilt tree.
        final var target = this.paths.get(this.animationTarget);
        this.paths.clear();
        final var result = new IdentityHashMap<NativeUiScene.Node, Float>();
        this.index(root, "", result);
        // Finds the new node with the old target's path; a null old target gives a null path,
        // which matches nothing, so the target becomes null.
        this.animationTarget = this.paths.entrySet().stream().filter(entry -> entry.getValue().equals(target))
            .map(Map.Entry::getKey).findFirst().orElse(null);
        return result;
    }

    NativeUiScene.Node animationTarget() { return this.animationTarget; }

    private void index(final NativeUiScene.Node node, final String parent, final Map<NativeUiScene.Node, Float> result) {
        // A root named screen gives "/screen", and a child grid with inventory_slot 3 gives
        // "/screen/grid#3"; the slot suffix separates same-named siblings.
        final var path = parent + "/" + node.name() + (node.properties().has("inventory_slot") ? "#" + node.properties().get("inventory_slot").getAsInt() : "");
        if (node.scroll()) {
            this.paths.put(node, path);
            // A scroll view with no stored position starts at offset 0.
            result.put(node, this.positions.getOrDefault(path, 0F));
        }
        for (final var child : node.children()) this.index(child, path, result);
    }

    boolean wheel(final NativeUiLayout.Box root, final double x, final double y, final double horizontal, final double vertical) {
        final var target = this.target(root, x, y, false);
        if (target == null) return false;
        this.animationTarget = target.node();
        // Horizontal views use the horizontal wheel delta when it is non-zero and fall back to the
        // vertical one; one notch of 1 with the default scroll_speed of 18 subtracts 18, then set
        // clamps the result.
        final double delta = NativeUiScroll.horizontal(target) && horizontal != 0D ? horizontal : vertical;
        this.set(target, this.offset(target) - (float) delta * target.node().number("scroll_speed", 18F));
        return true;
    }

    boolean press(final NativeUiLayout.Box root, final double x, final double y) {
        final var target = this.target(root, x, y, true);
        if (target == null) return false;
        this.animationTarget = target.node();
        final var model = NativeUiScroll.model(target, this.offset(target));
        // Pressing on the thumb keeps the grab point where it is; pressing elsewhere on the track
        // centres the thumb on the pointer, so a thumb of extent 20 gets a grab of 10.
        this.grab = model.containsThumb(x, y) ? model.pointer(x, y) - model.start() : model.extent() / 2F;
        this.dragging = this.paths.get(target.node());
        // The offset is applied at once, so a press on the track jumps there before any drag.
        this.set(target, model.offsetAt(model.pointer(x, y), this.grab));
        return true;
    }

    boolean drag(final NativeUiLayout.Box root, final double x, final double y) {
        if (this.dragging == null) return false;
        // If the dragged view has vanished, the drag still consumes input but changes nothing
        // until release.
        final var target = this.find(root, this.dragging);
        if (target != null) this.animationTarget = target.node();
        final var model = target == null ? null : NativeUiScroll.model(target, this.offset(target));
        // grab is capped at the thumb extent because the thumb may have shrunk since the press.
        if (model != null) this.set(target, model.offsetAt(model.pointer(x, y), Math.min(this.grab, model.extent())));
        return true;
    }

    boolean reveal(final NativeUiLayout.Box box, final NativeUiScene.Node selected) {
        // Cleared so the return value reports whether some ancestor actually scrolled.
        this.animationTarget = null;
        this.revealPath(box, selected);
        return this.animationTarget != null;
    }

    /**
     * Returns true when selected lies in this box's subtree; while unwinding, each scrolling
     * ancestor shifts just enough to bring the selected control into its clipped viewport,
     * innermost ancestor first.
     */
    private boolean revealPath(final NativeUiLayout.Box box, final NativeUiScene.Node selected) {
        if (box.node() == selected) return true;
        for (final var child : box.children()) {
            if (!this.revealPath(child, selected)) continue;
            if (box.node().scroll()) {
                final var control = findNode(box, selected);
                final var viewport = box.scrollViewport().intersect(box.clip());
                final boolean horizontal = NativeUiScroll.horizontal(box);
                final var start = horizontal ? control.bounds().x() : control.bounds().y();
                final var extent = horizontal ? control.bounds().width() : control.bounds().height();
                final var viewportStart = horizontal ? viewport.x() : viewport.y();
                final var viewportExtent = horizontal ? viewport.width() : viewport.height();
                // With a viewport at y 100 and height 50, a control at y 80 gives -20, a control
                // at y 130 with height 40 gives 20, and a control fully inside gives 0.
                final float delta = start < viewportStart ? start - viewportStart : Math.max(0F, start + extent - viewportStart - viewportExtent);
                if (delta != 0F) {
                    this.animationTarget = box.node();
                    this.set(box, this.offset(box) + delta);
                }
            }
            // Stops after the first child that holds selected, so only one branch is adjusted.
            return true;
        }
        return false;
    }

    private static NativeUiLayout.Box findNode(final NativeUiLayout.Box box, final NativeUiScene.Node node) {
        if (box.node() == node) return box;
        for (final var child : box.children()) {
            final var result = findNode(child, node);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Returns whether a drag was active, so the caller can tell if the release was consumed.
     */
    boolean release() {
        if (this.dragging == null) return false;
        this.dragging = null;
        return true;
    }

    /**
     * Views with nothing stored read as offset 0.
     */
    private float offset(final NativeUiLayout.Box view) { return this.positions.getOrDefault(this.paths.get(view.node()), 0F); }
    private void set(final NativeUiLayout.Box view, final float offset) { this.positions.put(this.paths.get(view.node()), Math.clamp(offset, 0F, NativeUiScroll.maximum(view))); }

    /**
     * Depth-first search for the first box whose node has this path.
     */
    private NativeUiLayout.Box find(final NativeUiLayout.Box box, final String path) {
        if (path.equals(this.paths.get(box.node()))) return box;
        for (final var child : box.children()) {
            final var result = this.find(child, path);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Hidden, disabled or clipped-out boxes hide their whole subtree. Later children are tried
     * first, so the innermost matching scroll view under the pointer wins. Views with no scroll
     * range never match. With track false any point in the bounds matches, and with track true
     * only the scrollbar track matches, and only when its thumb is enabled.
     */
    private NativeUiLayout.Box target(final NativeUiLayout.Box box, final double x, final double y, final boolean track) {
        if (!box.node().flag("visible", true) || !box.node().flag("enabled", true) || !box.clip().contains(x, y)) return null;
        for (final var child : box.children().reversed()) {
            final var result = this.target(child, x, y, track);
            if (result != null) return result;
        }
        if (!box.node().scroll() || NativeUiScroll.maximum(box) <= 0F) return null;
        if (!track) return box.bounds().contains(x, y) ? box : null;
        final var model = NativeUiScroll.model(box, this.offset(box));
        return model != null && model.originalThumb().node().flag("enabled", true) && model.containsTrack(x, y) ? box : null;
    }
}
