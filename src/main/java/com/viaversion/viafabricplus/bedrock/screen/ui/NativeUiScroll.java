package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;

/**
 * Scroll range and linked scrollbar geometry, computed from laid-out boxes.
 */
public final class NativeUiScroll {
    private NativeUiScroll() {}

    /**
     * Horizontal scrolling follows the linked scrollbar's drag direction. Without
     * one, the scroll view's own direction applies.
     */
    public static boolean horizontal(NativeUiLayout.Box view) {
        // The thumb is found by name among descendants; an empty name finds none.
        NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        return thumb != null
                ? thumb.node().string("draggable", "vertical").equals("horizontal")
                : view.node().string("scroll_direction", "vertical").equals("horizontal");
    }

    /** The scroll range in content pixels: content extent less the viewport extent. */
    public static float maximum(NativeUiLayout.Box view) {
        // Never negative: content smaller than the viewport gives 0, so nothing scrolls.
        return Math.max(0f, horizontal(view)
                ? view.content().width() - view.scrollViewport().width()
                : view.content().height() - view.scrollViewport().height());
    }

    /**
     * The linked scrollbar model at the given offset, or null when the view has no
     * track or thumb. The thumb moves along the track axis; the clip is the track's
     * clip intersected with the thumb's.
     */
    public static Model model(NativeUiLayout.Box view, float offset) {
        NativeUiLayout.Box track = descendant(view, view.node().string("scrollbar_track", ""));
        NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        if (track == null || thumb == null) return null;
        boolean horizontal = horizontal(view);
        float maximum = maximum(view);
        float content = horizontal ? view.content().width() : view.content().height();
        float viewport = horizontal
                ? view.scrollViewport().width() : view.scrollViewport().height();
        float length = horizontal ? track.bounds().width() : track.bounds().height();
        int axis = horizontal ? 0 : 1;
        JsonArray minimum = thumb.node().properties().getAsJsonArray("min_size");
        // min_size needs exactly two entries. The axis picks width or height, resolved against the
        // track length.
        float minimumLength = minimum != null && minimum.size() == 2
                ? NativeUiLayout.dimension(minimum.get(axis), length, 0f, 0f) : 0f;
        // The thumb is at least its minimum size and at most the track length.
        float extent = Math.clamp(content > 0f
                ? length * Math.min(1f, viewport / content) : length,
                Math.clamp(minimumLength, 0f, length), length);
        // Example: track 100, viewport 50, content 200 gives extent 25 and maximum 150. Offset 75
        // places the thumb at (100 - 25) * 0.5 = 37.5.
        float position = maximum > 0f
                ? (length - extent) * Math.clamp(offset, 0f, maximum) / maximum : 0f;
        NativeUiLayout.Rect bounds = horizontal
                ? new NativeUiLayout.Rect(track.bounds().x() + position, thumb.bounds().y(),
                extent, thumb.bounds().height())
                : new NativeUiLayout.Rect(thumb.bounds().x(), track.bounds().y() + position,
                thumb.bounds().width(), extent);
        return new Model(thumb, track.bounds(), bounds,
                track.clip().intersect(thumb.clip()),
                maximum, Math.clamp(offset, 0f, maximum), horizontal);
    }

    /**
     * Depth-first and in child order; the first match wins, and the box itself is never matched.
     */
    public static NativeUiLayout.Box descendant(NativeUiLayout.Box box, String name) {
        if (name.isEmpty()) return null;
        for (NativeUiLayout.Box child : box.children()) {
            if (child.node().name().equals(name)) return child;
            NativeUiLayout.Box found = descendant(child, name);
            if (found != null) return found;
        }
        return null;
    }

    /** One linked scrollbar frame: track and thumb rects sharing one clip. */
    public record Model(
            NativeUiLayout.Box originalThumb, NativeUiLayout.Rect track, NativeUiLayout.Rect thumb,
            NativeUiLayout.Rect clip, float maximum, float offset, boolean horizontal) {
        public boolean containsTrack(double x, double y) { return track.intersect(clip).contains(x, y); }
        public boolean containsThumb(double x, double y) { return thumb.intersect(clip).contains(x, y); }
        public float pointer(double x, double y) { return (float) (horizontal ? x : y); }
        public float start() { return horizontal ? thumb.x() : thumb.y(); }
        public float extent() { return horizontal ? thumb.width() : thumb.height(); }

        /** The logical offset for a grip origin, clamped to the track's travel. */
        public float offsetAt(float pointer, float grab) {
            float travel = horizontal
                    ? track.width() - thumb.width() : track.height() - thumb.height();
            float start = horizontal ? track.x() : track.y();
            return travel > 0f
                    ? Math.clamp((pointer - start - grab) / travel, 0f, 1f) * maximum : 0f;
        }
    }
}
