/*
 * Lays out a tree of native UI scene nodes into absolute boxes in two phases. The public layout
 * call first records which nodes are visible, then measures sizes bottom-up, then places boxes
 * top-down. Measuring resolves each node's size, min_size and max_size properties against the
 * parent, content, largest-child and sibling extents, with stack fill distribution and grid cells.
 * Placing applies anchors, offsets, stack cursors, grid cells, clipping and scroll amounts. The
 * measurement cache, the visibility map and the work counter are instance state that every layout
 * call resets, so one instance serves one layout at a time.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

// Layout engine for the native UI subset.
public final class NativeUiLayout {
    /**
     * Magnitude cap for every resolved dimension, offset and vector; larger or non-finite values
     * throw IllegalArgumentException. It also stands in for an absent or zero maximum size.
     */
    private static final float LIMIT = 16_384F;

    private final Metrics metrics;
    /**
     * May be null, in which case only the static JSON properties are read.
     */
    private final NativeUiAnimations animations;

    /**
     * Builds a layout that reads only the static properties, with no animation source.
     */
    public NativeUiLayout(final Metrics metrics) {
        this(metrics, null);
    }

    public NativeUiLayout(final Metrics metrics, final NativeUiAnimations animations) {
        this.metrics = metrics;
        this.animations = animations;
    }

    /**
     * An animated value, when present, overrides the property. Otherwise the property counts only
     * as a two-element JSON array, and the element at axis (0 width, 1 height) is parsed. A
     * missing, non-array or wrong-length property yields null, which callers treat as unset.
     */
    private NativeUiDimension dimensionValue(final NativeUiScene.Node node, final String property, final int axis) {
        final NativeUiDimension animated = animations == null ? null : animations.dimension(node, property, axis);
        if (animated != null) return animated;
        final JsonElement value = node.properties().get(property);
        return value != null && value.isJsonArray() && value.getAsJsonArray().size() == 2
                ? NativeUiDimension.parse(value.getAsJsonArray().get(axis))
                : null;
    }

    /**
     * Keyed by node identity, so equal-looking nodes are cached apart. The inner map relies on
     * Measurement's record equality, so a node can hold several sizes, one per distinct request.
     */
    private final Map<NativeUiScene.Node, Map<Measurement, Size>> measured = new IdentityHashMap<>();
    /**
     * Filled before measuring; lookups use getOrDefault(true), so nodes outside the tree count as
     * visible.
     */
    private final Map<NativeUiScene.Node, Boolean> visibleNodes = new IdentityHashMap<>();
    /**
     * Counts uncached measurements in the current layout so that deep re-measurement cannot run
     * unbounded.
     */
    private int work;

    /**
     * The order matters: caches are cleared first, visibility must be known before measure (hidden
     * nodes measure as EMPTY), and the work counter restarts. The root is measured with the screen
     * as both its available and its default size. It is then placed in the screen rect at layer 0,
     * with the screen as its clip.
     */
    public Box layout(final NativeUiScene.Node root, final int width, final int height, final Map<NativeUiScene.Node, Float> scroll) {
        measured.clear();
        visibleNodes.clear();
        visibility(root, true);
        work = 0;
        final Size rootSize = measure(root, width, height);
        final Rect screen = new Rect(0, 0, width, height);
        return place(root, screen, rootSize, 0F, screen, scroll, null);
    }

    /**
     * A node is visible only if its parent chain is visible, its "visible" flag (default true)
     * holds and "ignored" (default false) does not. A hidden parent therefore hides the whole
     * subtree, even children flagged visible.
     */
    private void visibility(final NativeUiScene.Node node, final boolean inheritedVisible) {
        final boolean visible = inheritedVisible && node.flag("visible", true) && !node.flag("ignored", false);
        this.visibleNodes.put(node, visible);
        for (final NativeUiScene.Node child : node.children()) this.visibility(child, visible);
    }

    /**
     * The available extent also serves as the default size, and the sibling extents are zero.
     */
    private Size measure(final NativeUiScene.Node node, final float availableWidth, final float availableHeight) {
        return this.measure(node, new Measurement(availableWidth, availableHeight, 0F, 0F, availableWidth, availableHeight));
    }

    /**
     * Hidden nodes return EMPTY without being cached or counted.
     */
    private Size measure(final NativeUiScene.Node node, final Measurement available) {
        if (!this.visibleNodes.getOrDefault(node, true)) return EMPTY;
        final Map<Measurement, Size> nodeMeasures = this.measured.computeIfAbsent(node, ignored -> new HashMap<>());
        final Size cached = nodeMeasures.get(available);
        if (cached != null) return cached;
        // The pre-increment counts this measurement before it runs, so the 65,537th uncached
        // measurement in one layout throws. Cache hits above are free.
        if (++this.work > 65_536) throw new IllegalArgumentException("Native UI layout exceeds work limits");

        // Containers take their default size from the parent instead of the metrics.
        final boolean structural = switch (node.type()) {
            case "screen", "panel", "input_panel", "factory", "collection_panel", "scroll_view",
                 "scroll_track", "scrollbar_box", "button", "toggle" -> true;
            default -> false;
        };
        final boolean rigidStructuralControl = node.type().equals("button") && node.properties().has("inventory_actions");
        // Images also take their default size from the parent, unless they scale to their ratio.
        final boolean image = node.type().equals("image");
        final boolean imageDefaultSize = image && node.flag("default_size_scales_to_ratio", false);
        // Containers and images that do not scale to their ratio take the Measurement's default
        // size, which is a grid cell or the parent extent. Other controls ask the metrics.
        final Size intrinsic = structural || rigidStructuralControl || image && !imageDefaultSize
                ? new Size(available.defaultWidth(), available.defaultHeight())
                : this.metrics.intrinsic(node);
        // True when size is absent or uses the DEFAULT unit on that axis.
        final boolean defaultWidth = this.defaultSize(node, 0);
        final boolean defaultHeight = this.defaultSize(node, 1);
        float width = intrinsic.width();
        float height = intrinsic.height();
        // Content-sized containers and percentages depend on their resolved cross-axis size,
        // so resolve in up to three passes until the size is stable.
        for (int pass = 0; pass < 3; pass++) {
            final float previousWidth = width;
            final float previousHeight = height;
            // Sizes that depend on the children are resolved only after the children are measured.
            if (!defaultWidth && !childDimension(node, 0)) {
                width = dimension(node, "size", 0, available, width, height, 0F, 0F, intrinsic.width());
                width = constrain(node, 0, width, available, width, height, 0F, 0F);
            }
            if (!defaultHeight && !childDimension(node, 1)) {
                height = dimension(node, "size", 1, available, width, height, 0F, 0F, intrinsic.height());
                height = constrain(node, 1, height, available, width, height, 0F, 0F);
            }
            // Children are measured against the current tentative width and height.
            final List<Size> preliminary = this.children(node, width, height);
            final Size preliminaryContent = this.content(node, preliminary, width, height);
            // Feeds MAX_CHILD units; zero when there are no children.
            final float maximumChildWidth = preliminary.stream().map(Size::width).max(Float::compare).orElse(0F);
            final float maximumChildHeight = preliminary.stream().map(Size::height).max(Float::compare).orElse(0F);
            final boolean stack = node.type().equals("stack_panel"), vertical =
                    !node.string("orientation", "vertical").equals("horizontal");
            // An image scaling to its ratio derives a default axis from the other one.
            final float defaultResolvedWidth = imageDefaultSize && defaultWidth && !defaultHeight && intrinsic.height() > 0F
                    ? height * intrinsic.width() / intrinsic.height()
                    : stack ? vertical ? available.width() : preliminaryContent.width() : intrinsic.width();
            width = this.dimension(node, "size", 0, available, width, height, preliminaryContent.width(), maximumChildWidth, defaultResolvedWidth);
            width = this.constrain(node, 0, width, available, width, height, preliminaryContent.width(), maximumChildWidth);
            // Other controls take their default height from the metrics at the resolved width.
            final float intrinsicHeight = structural || rigidStructuralControl || stack || image
                    ? intrinsic.height() : this.metrics.constrained(node, width).height();
            // Ratio images derive height from width the same way. A vertical stack defaults to its
            // summed child heights and a horizontal one to the available height. An item-template
            // grid uses its content height, and anything else uses intrinsicHeight.
            final float defaultResolvedHeight = imageDefaultSize && defaultHeight && !defaultWidth && intrinsic.width() > 0F
                    ? width * intrinsic.height() / intrinsic.width()
                    : stack ? vertical ? preliminaryContent.height() : available.height()
                    : node.type().equals("grid") && !node.string("grid_item_template", "").isEmpty()
                    ? preliminaryContent.height() : intrinsicHeight;
            height = this.dimension(node, "size", 1, available, width, height, preliminaryContent.height(), maximumChildHeight, defaultResolvedHeight);
            height = this.constrain(node, 1, height, available, width, height, preliminaryContent.height(), maximumChildHeight);
            // Exact float comparison: any change at all triggers another pass.
            if (width != previousWidth || height != previousHeight) continue;
            break;
        }
        final Size result = new Size(width, height);
        // Stored under the exact request, so an identical later request returns this size.
        nodeMeasures.put(available, result);
        return result;
    }

    /**
     * True when size, min_size or max_size on the axis uses CHILDREN or MAX_CHILD. Such axes are
     * skipped in the first half of each pass, where content and child values are still zero.
     */
    private boolean childDimension(final NativeUiScene.Node node, final int axis) {
        for (final String property : List.of("size", "min_size", "max_size")) {
            final NativeUiDimension dimension = this.dimensionValue(node, property, axis);
            // Child-relative requests cannot be resolved before the children are measured.
            if (dimension != null && (dimension.uses(NativeUiDimension.Unit.CHILDREN) || dimension.uses(NativeUiDimension.Unit.MAX_CHILD)))
                return true;
        }
        return false;
    }

    /**
     * An absent size counts as default, so its early resolution in measure is skipped.
     */
    private boolean defaultSize(final NativeUiScene.Node node, final int axis) {
        final NativeUiDimension dimension = this.dimensionValue(node, "size", axis);
        return dimension == null || dimension.uses(NativeUiDimension.Unit.DEFAULT);
    }

    /**
     * Each child is first measured against this node's extent with zero sibling extents, and its
     * default size is one cell for item-template grids or the whole extent otherwise.
     */
    private List<Size> children(final NativeUiScene.Node node, final float width, final float height) {
        final float siblingWidth = width, siblingHeight = height;
        final List<Size> result = new ArrayList<>();
        // Item-template grids give each child one cell as its default size.
        final Grid itemGrid = node.type().equals("grid") && !node.string("grid_item_template", "").isEmpty()
                ? this.grid(node, width, height) : null;
        // Example: width 200 over 4 columns gives each child a default width of 50.
        final float cellWidth = itemGrid == null ? width : width / itemGrid.columns();
        final float cellHeight = itemGrid == null ? height : height / itemGrid.rows();
        for (final NativeUiScene.Node child : node.children()) {
            result.add(this.measure(child, new Measurement(siblingWidth, siblingHeight, 0F, 0F, cellWidth, cellHeight)));
        }
        // A child sized relative to its siblings is measured again against the largest other sibling.
        for (int index = 0; index < result.size(); index++) {
            final NativeUiScene.Node child = node.children().get(index);
            if (!this.siblingDimension(child)) continue;
            float peerWidth = 0F, peerHeight = 0F;
            for (int peer = 0; peer < result.size(); peer++) if (peer != index) {
                peerWidth = Math.max(peerWidth, result.get(peer).width());
                peerHeight = Math.max(peerHeight, result.get(peer).height());
            }
            result.set(index, this.measure(child, new Measurement(siblingWidth, siblingHeight,
                    peerWidth, peerHeight, cellWidth, cellHeight)));
        }
        // Hidden children are skipped. Children that fill the stack axis share what the fixed
        // children leave, in equal parts. Example: a vertical stack of height 100 with fixed
        // children of 30 and 20 and two fill children gives each fill child 25. The remainder is
        // floored at zero. Fill children are re-measured with that extent as their available and
        // default size, and with zero sibling extents.
        if (node.type().equals("stack_panel")) {
            final boolean vertical = !node.string("orientation", "vertical").equals("horizontal");
            final int axis = vertical ? 1 : 0;
            float fixed = 0F;
            int fillCount = 0;
            for (int index = 0; index < result.size(); index++) {
                if (!this.visibleNodes.getOrDefault(node.children().get(index), true)) continue;
                if (this.fill(node.children().get(index), axis)) fillCount++;
                else fixed += vertical ? result.get(index).height() : result.get(index).width();
            }
            if (fillCount > 0) {
                final float available = Math.max(0F, (vertical ? height : width) - fixed), unit = available / fillCount;
                for (int index = 0; index < result.size(); index++) if (this.visibleNodes.getOrDefault(node.children().get(index), true)
                        && this.fill(node.children().get(index), axis))
                    result.set(index, this.measure(node.children().get(index),
                            vertical ? siblingWidth : unit, vertical ? unit : siblingHeight));
            }
        }
        return result;
    }

    /**
     * True when size on the axis uses the FILL unit.
     */
    private boolean fill(final NativeUiScene.Node node, final int axis) {
        final NativeUiDimension dimension = this.dimensionValue(node, "size", axis);
        return dimension != null && dimension.uses(NativeUiDimension.Unit.FILL);
    }

    // Whether any size constraint of the node, on either axis, refers to a sibling's extent.
    private boolean siblingDimension(final NativeUiScene.Node node) {
        for (final String property : List.of("size", "min_size", "max_size"))
            for (int axis = 0; axis < 2; axis++) {
                final NativeUiDimension dimension = this.dimensionValue(node, property, axis);
                if (dimension != null && dimension.uses(NativeUiDimension.Unit.SIBLING)) return true;
            }
        return false;
    }

    /**
     * For grids, each column takes its widest child and each row its tallest, and these are
     * summed. Example: four children 10, 20, 30 and 40 wide in two horizontally filled columns
     * give max(10,30) + max(20,40) = 70. Stacks sum along their axis and take the maximum across
     * it. Other types take the maximum on both axes.
     */
    private Size content(final NativeUiScene.Node node, final List<Size> children, final float parentWidth, final float parentHeight) {
        float width = 0F, height = 0F;
        final boolean vertical = !node.string("orientation", "vertical").equals("horizontal");
        if (node.type().equals("grid")) {
            // For rescaled grids this also measures the children itself.
            final Grid grid = this.grid(node, parentWidth, parentHeight);
            final Map<Integer, Float> columns = new HashMap<>(), rows = new HashMap<>();
            for (int index = 0; index < children.size(); index++) {
                final int[] position = grid.position(node.children().get(index), index);
                columns.merge(position[0], children.get(index).width(), Math::max);
                rows.merge(position[1], children.get(index).height(), Math::max);
            }
            for (final float value : columns.values()) width += value;
            for (final float value : rows.values()) height += value;
        } else for (final Size child : children) {
            if (node.type().equals("stack_panel") && !vertical) width += child.width();
            else width = Math.max(width, child.width());
            if (node.type().equals("stack_panel") && vertical) height += child.height();
            else height = Math.max(height, child.height());
        }
        return new Size(width, height);
    }

    /**
     * Returns the node's Box with absolute bounds and recursively places every child, passing the
     * accumulated layer and the current clip down.
     */
    private Box place(final NativeUiScene.Node node, final Rect parentBounds, final Size size, final float parentLayer,
                      final Rect parentClip, final Map<NativeUiScene.Node, Float> scroll, final NativeUiScene.Node parent) {
        // Hidden nodes still get a Box so the tree shape matches the scene. It is a zero-size rect
        // at the parent's origin with the inherited clip and layer, and its subtree is collapsed
        // the same way.
        if (!this.visibleNodes.getOrDefault(node, true)) {
            final Rect hidden = new Rect(parentBounds.x(), parentBounds.y(), 0F, 0F);
            return new Box(node, hidden, parentClip, EMPTY, hidden, parentLayer,
                    node.children().stream().map(child -> this.place(child, hidden, EMPTY, parentLayer, parentClip, scroll, node)).toList());
        }
        // Both anchors default to center; unknown names throw in anchor.
        final float[] fromAnchor = anchor(node.string("anchor_from", "center"));
        final float[] toAnchor = anchor(node.string("anchor_to", "center"));
        // Stack children are placed at the stack's cursor; they use their anchors only when
        // the stack asks for it, and never their offset.
        final boolean stacked = parent != null && parent.type().equals("stack_panel");
        final boolean anchored = !stacked || parent.flag("use_child_anchors", false);
        // Example: a parent at x 0 with width 200, anchor_from center and anchor_to top_left, and
        // a child width of 50 gives x = 100. With anchor_to center it gives 100 - 25 = 75. The
        // offset is added afterwards unless the parent is a stack.
        final float x = parentBounds.x() + (anchored ? parentBounds.width() * fromAnchor[0] - size.width() * toAnchor[0] : 0F)
                + (stacked ? 0F : this.offset(node, 0, parentBounds.width(), size));
        final float y = parentBounds.y() + (anchored ? parentBounds.height() * fromAnchor[1] - size.height() * toAnchor[1] : 0F)
                + (stacked ? 0F : this.offset(node, 1, parentBounds.height(), size));
        final Rect bounds = new Rect(x, y, size.width(), size.height());
        // Only scroll nodes and clips_children nodes narrow the clip to their own bounds; all
        // others pass the parent's clip on.
        final Rect clip = node.scroll() || node.flag("clips_children", false) ? parentClip.intersect(bounds) : parentClip;

        // Children are re-measured at the final size. These calls hit the cache when the request
        // matches an earlier measurement.
        final List<Size> childSizes = this.children(node, size.width(), size.height());
        Size measuredContent = this.content(node, childSizes, size.width(), size.height());
        final String scrollContentName = node.string("scroll_content", "");
        final boolean horizontalScroll = node.string("scroll_direction", "vertical").equals("horizontal");
        // A scroll-view's stored value is its content scroll; its scroll-bar consumes the same value for proportion.
        final float raw = node.scroll() && scrollContentName.isEmpty() ? scroll.getOrDefault(node, 0F) : 0F;
        // The scroll is clamped between zero and the content overflow on the scroll axis. Example:
        // content height 300 in a 100-high node allows 0..200, so a stored 250 becomes 200.
        final float scrollAmount = node.scroll() && scrollContentName.isEmpty() ? Math.clamp(raw, 0F,
                Math.max(0F, horizontalScroll ? measuredContent.width() - size.width() : measuredContent.height() - size.height())) : 0F;
        final float scrollX = horizontalScroll ? scrollAmount : 0F, scrollY = horizontalScroll ? 0F : scrollAmount;
        // Layers accumulate: each node adds its own "layer" number to its parent's total.
        final float layer = parentLayer + node.number("layer", 0F);
        final List<Box> placed = new ArrayList<>();
        final boolean vertical = !node.string("orientation", "vertical").equals("horizontal");
        // Non-grid nodes get a 1x1 grid, so the divisions below never divide by zero.
        final Grid grid = this.grid(node, size.width(), size.height());
        // When the height is content-sized, rows split the content height rather than the node's
        // height.
        final float gridWidth = size.width() / grid.columns(), gridHeight = this.contentDimension(node, 1)
                ? measuredContent.height() / grid.rows() : size.height() / grid.rows();
        float stackOffset = 0F;
        for (int index = 0; index < node.children().size(); index++) {
            final NativeUiScene.Node child = node.children().get(index);
            final Size childSize = childSizes.get(index);
            final Rect childBounds;
            // Stack children span the stack's full cross extent and take their measured extent
            // along the axis. The cursor advances only past visible children, so hidden ones take
            // no room.
            if (node.type().equals("stack_panel")) {
                childBounds = vertical
                        ? new Rect(x - scrollX, y + stackOffset - scrollY, size.width(), childSize.height())
                        : new Rect(x + stackOffset - scrollX, y - scrollY, childSize.width(), size.height());
                if (visibleNodes.getOrDefault(child, true)) stackOffset += vertical ? childSize.height() : childSize.width();
            } else if (node.type().equals("grid")) {
                final int[] position = grid.position(child, index);
                childBounds = new Rect(x + position[0] * gridWidth - scrollX,
                        y + position[1] * gridHeight - scrollY,
                        grid.manual() ? size.width() : gridWidth, grid.manual() ? size.height() : gridHeight);
            } else {
                // Other containers give every child the node's full bounds, shifted by the scroll.
                childBounds = new Rect(x - scrollX, y - scrollY, size.width(), size.height());
            }
            placed.add(this.place(child, childBounds, childSize, layer, clip, scroll, node));
        }

        Rect scrollViewport = bounds;
        // A scroll view with a named content element scrolls that element within its viewport.
        if (node.scroll() && !scrollContentName.isEmpty()) {
            final Box resolvedContent = descendant(placed, scrollContentName), resolvedViewport = descendant(placed,
                    node.string("scroll_view_port", ""));
            if (resolvedContent != null) {
                scrollViewport = resolvedViewport == null ? bounds : resolvedViewport.bounds();
                // The content extent is the larger of its bounds and its own content.
                measuredContent = new Size(Math.max(resolvedContent.bounds().width(), resolvedContent.content().width()),
                        Math.max(resolvedContent.bounds().height(), resolvedContent.content().height()));
                final Box proportionSource = descendant(placed, node.string("scrollbar_box", ""));
                final boolean drivesHorizontalContent = proportionSource != null && proportionSource.node().string("draggable", "vertical").equals("horizontal");
                // Clamped like the unnamed case, but against the viewport. Example: content height
                // 400 in a 150-high viewport allows 0..250.
                final float contentScroll = Math.clamp(scroll.getOrDefault(node, 0F), 0F,
                        Math.max(0F, drivesHorizontalContent ? measuredContent.width() - scrollViewport.width()
                                : measuredContent.height() - scrollViewport.height()));
                final Rect contentClip = clip.intersect(scrollViewport);
                // The named subtree is shifted by the negative scroll and re-clipped to the
                // viewport. The other boxes are rebuilt unchanged.
                for (int index = 0; index < placed.size(); index++) placed.set(index, scrollContent(
                        placed.get(index), resolvedContent.node(), drivesHorizontalContent ? -contentScroll : 0F,
                        drivesHorizontalContent ? 0F : -contentScroll, contentClip));
            }
        }
        // The child list is copied so the Box holds an unmodifiable list.
        final Box placedBox = new Box(node, bounds, clip, measuredContent, scrollViewport, layer, List.copyOf(placed));
        if (node.scroll()) {
            // When the scroll model yields a result, the box of its original thumb is swapped for
            // one re-laid out at the model's thumb rect.
            final NativeUiScroll.Model model = NativeUiScroll.model(placedBox, scroll.getOrDefault(node, 0F));
            if (model != null) return replace(placedBox, model.originalThumb().node(), this.resize(
                    model.originalThumb(), model.thumb(), scroll));
        }
        return placedBox;
    }

    /**
     * Re-lays out a box's children inside new bounds, keeping the source's layer and clip. The
     * result's scroll viewport is set to the new bounds.
     */
    private Box resize(final Box source, final Rect bounds, final Map<NativeUiScene.Node, Float> scroll) {
        final List<Size> childSizes = this.children(source.node(), bounds.width(), bounds.height());
        final List<Box> children = new ArrayList<>();
        for (int index = 0; index < childSizes.size(); index++) children.add(this.place(source.node().children().get(index),
                bounds, childSizes.get(index), source.layer(), source.clip(), scroll, source.node()));
        return new Box(source.node(), bounds, source.clip(), this.content(source.node(), childSizes,
                bounds.width(), bounds.height()), bounds, source.layer(), List.copyOf(children));
    }

    /**
     * Rebuilds the tree and swaps in the replacement for every box whose node is identical to the
     * target; all other fields are copied unchanged.
     */
    private static Box replace(final Box root, final NativeUiScene.Node target, final Box replacement) {
        if (root.node() == target) return replacement;
        return new Box(root.node(), root.bounds(), root.clip(), root.content(), root.scrollViewport(), root.layer(),
                root.children().stream().map(child -> replace(child, target, replacement)).toList());
    }

    /**
     * Depth-first search in pre-order, returning the first box whose node name matches. An empty
     * name never matches.
     */
    private static Box descendant(final List<Box> boxes, final String name) {
        if (name.isEmpty()) return null;
        for (final Box box : boxes) {
            if (box.node().name().equals(name)) return box;
            final Box nested = descendant(box.children(), name);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Finds the target's box anywhere in the tree and translates its whole subtree; boxes outside
     * it are rebuilt unchanged.
     */
    private static Box scrollContent(final Box original, final NativeUiScene.Node target,
                                     final float deltaX, final float deltaY, final Rect parentClip) {
        if (original.node() == target) return translated(original, deltaX, deltaY, parentClip);
        return new Box(original.node(), original.bounds(), original.clip(), original.content(),
                original.scrollViewport(), original.layer(), original.children().stream().map(child ->
                scrollContent(child, target, deltaX, deltaY, parentClip)).toList());
    }

    /**
     * Shifts the bounds and scroll viewport by the deltas and leaves content and layer unchanged.
     * The clip is recomputed from the given parent clip, and each child receives this box's clip
     * as its own parent clip.
     */
    private static Box translated(final Box original, final float deltaX, final float deltaY, final Rect parentClip) {
        final Rect bounds = new Rect(original.bounds().x() + deltaX, original.bounds().y() + deltaY,
                original.bounds().width(), original.bounds().height());
        final Rect clip = original.node().scroll() || original.node().flag("clips_children", false)
                ? parentClip.intersect(bounds) : parentClip;
        final Rect viewport = new Rect(original.scrollViewport().x() + deltaX, original.scrollViewport().y() + deltaY,
                original.scrollViewport().width(), original.scrollViewport().height());
        return new Box(original.node(), bounds, clip, original.content(), viewport, original.layer(),
                original.children().stream().map(child -> translated(child, deltaX, deltaY, clip)).toList());
    }

    /**
     * The minimum defaults to 0 and the maximum to LIMIT. When the minimum exceeds the maximum,
     * the maximum wins: min 50, max 30 and value 40 give clamp(40, 30, 30) = 30.
     */
    private float constrain(final NativeUiScene.Node node, final int axis, final float value,
                            final Measurement available, final float resolvedWidth, final float resolvedHeight,
                            final float contentValue, final float childValue) {
        final float minBasis = this.dimension(node, "min_size", axis, available, resolvedWidth, resolvedHeight, contentValue, childValue, 0F);
        final float explicitMax = this.dimension(node, "max_size", axis, available, resolvedWidth, resolvedHeight, contentValue, childValue, LIMIT);
        // A maximum of zero means no maximum.
        final float maxBasis = explicitMax == 0F ? LIMIT : explicitMax;
        return Math.clamp(value, Math.min(minBasis, maxBasis), maxBasis);
    }

    /**
     * An unset property returns the default, floored at zero. A set one resolves against the
     * parent and sibling extents for this axis plus the given content, child, width and height
     * values. Results below zero become zero, and max_size is capped at LIMIT before the range
     * check.
     */
    private float dimension(final NativeUiScene.Node node, final String property, final int axis,
                            final Measurement available, final float width, final float height,
                            final float contentValue, final float childValue, final float defaultValue) {
        final NativeUiDimension dimension = this.dimensionValue(node, property, axis);
        if (dimension == null) return bounded(defaultValue);
        final float parentValue = axis == 0 ? available.width() : available.height();
        final float siblingValue = axis == 0 ? available.siblingWidth() : available.siblingHeight();
        try {
            final float result = dimension.resolve(parentValue, contentValue, childValue, width, height,
                    siblingValue, defaultValue);
            return bounded(property.equals("max_size") ? Math.min(result, LIMIT) : result);
        } catch (final IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid native UI dimension: "
                    + node.name() + "." + property + "[" + axis + "]", error);
        }
    }

    /**
     * Evaluates a raw JSON dimension without a node, using the parent value for width and height
     * and the child value as the sibling. The fallback is zero, and the result is floored at zero.
     */
    public static float dimension(final JsonElement value, final float parent, final float content,
                                  final float child) {
        return dimension(value, parent, content, child, parent, parent, child, 0F);
    }

    private static float dimension(final JsonElement value, final float parent, final float content,
                                   final float child, final float width, final float height,
                                   final float sibling, final float fallback) {
        return bounded(evaluatedDimension(value, parent, content, child, width, height,
                sibling, fallback));
    }

    private static float evaluatedDimension(final JsonElement value, final float parent, final float content,
                                            final float child, final float width, final float height,
                                            final float sibling, final float fallback) {
        return NativeUiDimension.parse(value).resolve(
                parent, content, child, width, height, sibling, fallback);
    }

    /**
     * Offsets are resolved against the parent extent and the node's own size, with zero content,
     * child and sibling values. Unlike sizes they may be negative, only range-checked.
     */
    private float offset(final NativeUiScene.Node node, final int axis, final float parent,
                         final Size size) {
        final NativeUiDimension dimension = this.dimensionValue(node, "offset", axis);
        return dimension == null ? 0F
                : signed(dimension.resolve(parent, 0F, 0F, size.width(), size.height(), 0F, 0F));
    }

    /**
     * Unlike childDimension, this checks only size, not min_size or max_size.
     */
    private boolean contentDimension(final NativeUiScene.Node node, final int axis) {
        final NativeUiDimension dimension = this.dimensionValue(node, "size", axis);
        return dimension != null && (dimension.uses(NativeUiDimension.Unit.CHILDREN)
                || dimension.uses(NativeUiDimension.Unit.MAX_CHILD));
    }

    /**
     * Reads a plain number from a JSON array property. A missing, non-array or too-short property
     * returns the default, and non-finite values or values beyond LIMIT throw.
     */
    public static float vector(final NativeUiScene.Node node, final String property, final int index, final float defaultValue) {
        final JsonElement value = node.properties().get(property);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() <= index) return defaultValue;
        final float result = value.getAsJsonArray().get(index).getAsFloat();
        if (!Float.isFinite(result) || Math.abs(result) > LIMIT) throw new IllegalArgumentException("Invalid native UI vector");
        return result;
    }

    /**
     * Example: -5 becomes 0, while 20000 throws because it exceeds LIMIT.
     */
    private static float bounded(final float value) {
        return Math.max(0F, signed(value));
    }

    private static float signed(final float value) {
        if (!Float.isFinite(value) || Math.abs(value) > LIMIT) throw new IllegalArgumentException("Native UI dimension exceeds layout limits");
        return value;
    }

    /**
     * Non-grid nodes are a single manual-free cell. A grid without an item template is manual:
     * children choose their own cells through grid_position.
     */
    private Grid grid(final NativeUiScene.Node node, final float availableWidth, final float availableHeight) {
        if (!node.type().equals("grid")) return new Grid(1, 1, true, false, false);
        final boolean horizontal = !node.string("grid_fill_direction", "horizontal").equals("vertical");
        final int children = node.children().size();
        // Grids with more than 8,192 children are rejected.
        if (children > 8_192) throw new IllegalArgumentException("Native grid exceeds child limits");
        final boolean explicit = node.properties().has("grid_dimensions");
        // Rescaling applies only to template grids without explicit dimensions.
        final String rescaling = node.string("grid_rescaling_type", "none");
        final boolean manual = node.string("grid_item_template", "").isEmpty();
        final int columnCapacity = gridCapacity(node, 0, manual), rowCapacity = gridCapacity(node, 1, manual);
        // A manual grid needs grid_dimensions with both capacities non-zero; a missing property
        // yields 0 and throws here.
        if (manual && (columnCapacity == 0 || rowCapacity == 0))
            throw new IllegalArgumentException("Unsupported zero-capacity manual native grid");
        final boolean rescaled = !explicit && !manual && (rescaling.equals("horizontal") || rescaling.equals("vertical"));
        // Verifies that the row-major index capacity*row + column fits in an int; the index itself
        // is discarded.
        if (manual) for (final NativeUiScene.Node child : node.children()) {
            final int[] position = gridPosition(child);
            try {
                Math.addExact(Math.multiplyExact(columnCapacity, position[1]), position[0]);
            } catch (final ArithmeticException error) {
                throw new IllegalArgumentException("Native grid index exceeds its range", error);
            }
        }
        // The cell size is the largest child measured at the available size. Example for
        // horizontal rescaling: width 100 and cell width 30 give floor(100/30) = 3 columns
        // (clamped to 1..128), so 10 children need 4 rows. Vertical rescaling clamps rows to
        // 1..4,096 and derives the columns the same way.
        if (rescaled) {
            float cellWidth = 0F, cellHeight = 0F;
            for (final NativeUiScene.Node child : node.children()) {
                final Size size = measure(child, availableWidth, availableHeight);
                cellWidth = Math.max(cellWidth, size.width());
                cellHeight = Math.max(cellHeight, size.height());
            }
            if (rescaling.equals("horizontal")) {
                final int columns = cellWidth > 0F ? Math.clamp((int) Math.floor(availableWidth / cellWidth), 1, 128) : 1;
                return new Grid(columns, Math.max(1, (int) Math.ceilDiv((long) children, columns)), horizontal, true, false);
            }
            final int rows = cellHeight > 0F ? Math.clamp((int) Math.floor(availableHeight / cellHeight), 1, 4_096) : 1;
            return new Grid(Math.max(1, (int) Math.ceilDiv((long) children, rows)), rows, horizontal, true, false);
        }
        // Template grids grow the axis they do not fill along. Example: horizontal fill with 3
        // columns and 7 children gives max(capacity, 3) rows. Template capacities are at least 1,
        // so the divisions are safe.
        int columns = columnCapacity, rows = rowCapacity;
        if (!manual) {
            if (horizontal) rows = Math.max(rows, (int) Math.ceilDiv((long) children, columns));
            else columns = Math.max(columns, (int) Math.ceilDiv((long) children, rows));
        }
        return new Grid(columns, rows, horizontal, false, manual);
    }

    /**
     * A missing property gives 0 for manual grids and 1 for template grids. The property must be a
     * two-element array of exact, non-negative integers; 2.5 fails intValueExact and throws.
     * Template grids lift 0 to 1.
     */
    private static int gridCapacity(final NativeUiScene.Node node, final int axis, final boolean manual) {
        final JsonElement dimensions = node.properties().get("grid_dimensions");
        if (dimensions == null) return manual ? 0 : 1;
        if (!dimensions.isJsonArray() || dimensions.getAsJsonArray().size() != 2)
            throw new IllegalArgumentException("Invalid native grid capacity");
        final JsonElement value = dimensions.getAsJsonArray().get(axis);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Invalid native grid capacity");
        try {
            final int result = value.getAsBigDecimal().intValueExact();
            if (result < 0) throw new IllegalArgumentException("Invalid native grid capacity");
            return manual ? result : Math.max(1, result);
        } catch (final ArithmeticException error) {
            throw new IllegalArgumentException("Invalid native grid capacity", error);
        }
    }

    /**
     * A missing grid_position puts the child at the origin cell. Present values follow the same
     * rules as the capacities: exact non-negative integers.
     */
    private static int[] gridPosition(final NativeUiScene.Node node) {
        final JsonElement value = node.properties().get("grid_position");
        if (value == null) return new int[]{0, 0};
        if (!value.isJsonArray() || value.getAsJsonArray().size() != 2)
            throw new IllegalArgumentException("Invalid native grid position");
        final int[] result = new int[2];
        for (int index = 0; index < result.length; index++) {
            final JsonElement element = value.getAsJsonArray().get(index);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
                throw new IllegalArgumentException("Invalid native grid position");
            try {
                result[index] = element.getAsBigDecimal().intValueExact();
            } catch (final ArithmeticException error) {
                throw new IllegalArgumentException("Invalid native grid position", error);
            }
            if (result[index] < 0) throw new IllegalArgumentException("Invalid native grid position");
        }
        return result;
    }

    /**
     * Manual grids take each position from the child. Otherwise, horizontal fill goes row by row
     * (index 5 in 3 columns gives column 2, row 1) and vertical fill goes column by column (index
     * 5 in 2 rows gives column 2, row 1).
     */
    private record Grid(int columns, int rows, boolean horizontal, boolean rescaled, boolean manual) {
        int[] position(final NativeUiScene.Node child, final int index) {
            if (manual) return NativeUiLayout.gridPosition(child);
            return horizontal
                    ? new int[]{index % columns, index / columns}
                    : new int[]{index / rows, index % rows};
        }
    }

    /**
     * Returns the x and y fraction of an extent that the named anchor point sits at.
     */
    private static float[] anchor(final String value) {
        return switch (value) {
            case "top_left" -> new float[] {0F, 0F};
            case "top_middle" -> new float[] {.5F, 0F};
            case "top_right" -> new float[] {1F, 0F};
            case "left_middle" -> new float[] {0F, .5F};
            case "center" -> new float[] {.5F, .5F};
            case "right_middle" -> new float[] {1F, .5F};
            case "bottom_left" -> new float[] {0F, 1F};
            case "bottom_middle" -> new float[] {.5F, 1F};
            case "bottom_right" -> new float[] {1F, 1F};
            default -> throw new IllegalArgumentException("Unsupported native UI anchor");
        };
    }

    /**
     * Supplies intrinsic sizes for controls that do not take their size from the parent.
     * constrained is consulted for the height once a width has been resolved.
     */
    public interface Metrics {
        Size intrinsic(NativeUiScene.Node node);

        default Size constrained(final NativeUiScene.Node node, final float width) {
            return this.intrinsic(node);
        }
    }

    /**
     * Shared zero size for hidden nodes.
     */
    private static final Size EMPTY = new Size(0F, 0F);

    /**
     * Its record equality makes it the measurement cache key. It carries the available extent, the
     * largest-peer extents for SIBLING units, and the default size that containers adopt.
     */
    private record Measurement(float width, float height, float siblingWidth, float siblingHeight,
                               float defaultWidth, float defaultHeight) {
    }

    public record Size(float width, float height) {
    }

    public record Rect(float x, float y, float width, float height) {
        /**
         * Example: (0,0,100,100) intersected with (50,50,100,100) gives (50,50,50,50). Disjoint
         * rects give zero width or height.
         */
        public Rect intersect(final Rect other) {
            final float left = Math.max(this.x, other.x), top = Math.max(this.y, other.y);
            return new Rect(left, top, Math.max(0F, Math.min(this.x + this.width, other.x + other.width) - left),
                    Math.max(0F, Math.min(this.y + this.height, other.y + other.height) - top));
        }

        /**
         * Half-open: points on the right or bottom edge fall outside.
         */
        public boolean contains(final double px, final double py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }

    /**
     * Bounds are absolute. Clip is the region this box and its descendants are limited to, and
     * layer is the accumulated layer value.
     */
    public record Box(NativeUiScene.Node node, Rect bounds, Rect clip, Size content, Rect scrollViewport,
                      float layer, List<Box> children) {
        public Rect visibleBounds() {
            return this.bounds.intersect(this.clip);
        }
    }
}
