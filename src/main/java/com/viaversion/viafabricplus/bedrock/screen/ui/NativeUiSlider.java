/*
 * Rebuilds a laid-out box tree so that each slider's knob sits at the slider's current value and
 * its progress images carry a clip_ratio. apply works bottom-up, then walks each slider's
 * descendants with update, which matches boxes by names stored in the slider's properties and
 * stops at nested sliders, since their own apply pass has already handled them. Moving a knob
 * shifts its whole subtree and recomputes clips from the parent's clip. pointerFraction and
 * stepIndex turn a pointer position back into the same fraction scale that fraction reads,
 * reversing it for inverted sliders.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

/**
 * Moves slider knobs and progress images in laid-out boxes to each slider's value.
 */
public final class NativeUiSlider {
    private NativeUiSlider() {}

    /** The control with every slider's linked descendants moved to the value. */
    public static NativeUiLayout.Box apply(NativeUiLayout.Box box) {
        // Children are rebuilt first, so nested sliders are already positioned when the outer
        // slider's pass reaches them and leaves them alone.
        List<NativeUiLayout.Box> children = box.children().stream().map(NativeUiSlider::apply).toList();
        NativeUiLayout.Box result = withChildren(box, children);
        if (!box.node().type().equals("slider")) return result;
        float value = fraction(box.node());
        // The slider's direct children are matched with the slider as both parent and owner.
        return withChildren(result, result.children().stream()
                .map(child -> update(child, result, result, value)).toList());
    }

    /**
     * The value as a position fraction; stepped sliders hold a step index.
     */
    public static float fraction(NativeUiScene.Node node) {
        int steps = steps(node);
        float value = node.number("slider_value", 0f);
        // A stepped slider stores a step index, so 5 steps and value 2 give 2 / 4 = 0.5; with 0 or
        // 1 steps the value is used unchanged and is not clamped.
        return steps >= 2 ? value / (steps - 1) : value;
    }

    /** The stepped, clamped fraction for a pointer, reversed for inverted sliders. */
    public static float pointerFraction(NativeUiLayout.Box owner, double mouseX, double mouseY) {
        if (!Double.isFinite(mouseX) || !Double.isFinite(mouseY)) {
            throw new IllegalArgumentException("Non-finite slider pointer");
        }
        boolean vertical = vertical(owner.node());
        NativeUiLayout.Rect bounds = owner.bounds();
        float origin = vertical ? bounds.y() : bounds.x();
        float extent = vertical ? bounds.height() : bounds.width();
        float value = (float) (vertical ? mouseY : mouseX);
        float fraction = extent > 0f
                ? (Math.clamp(value, origin, origin + extent) - origin) / extent : 0f;
        if (owner.node().flag("slider_inverted", false)) fraction = 1f - fraction;
        int steps = steps(owner.node());
        // With 5 steps a fraction of 0.6 maps to index 2 and back to 0.5.
        return steps >= 2 ? stepIndex(fraction, steps) / (float) (steps - 1) : fraction;
    }

    /**
     * Rounds a fraction to the nearest of the given number of steps. One step has
     * only index zero.
     */
    public static int stepIndex(float fraction, int steps) {
        if (!Float.isFinite(fraction) || steps < 1) {
            throw new IllegalArgumentException("Invalid stepped slider input");
        }
        // Halves round up: 0.625 with 5 steps is 2.5, plus 0.5 floors to index 3.
        return steps == 1 ? 0
                : (int) Math.floor(Math.clamp(fraction, 0f, 1f) * (steps - 1) + 0.5f);
    }

    private static int steps(NativeUiScene.Node node) {
        // The cast truncates, so 4.9 becomes 4 steps, and a missing value gives 0, meaning
        // unstepped.
        return (int) node.number("slider_steps", 0f);
    }

    private static boolean vertical(NativeUiScene.Node node) {
        return node.string("slider_direction", "horizontal").equals("vertical");
    }

    private static NativeUiLayout.Box update(
            NativeUiLayout.Box box, NativeUiLayout.Box parent, NativeUiLayout.Box owner, float value) {
        // A nested slider is returned unchanged and its subtree is not visited.
        if (box.node().type().equals("slider")) return box;
        NativeUiLayout.Box result = box;
        if (named(box, owner, "slider_box_control")) {
            float[] from = anchor(box.node().string("anchor_from", "center"));
            float[] to = anchor(box.node().string("anchor_to", "center"));
            boolean vertical = vertical(owner.node());
            float fraction = owner.node().flag("slider_inverted", false) ? 1f - value : value;
            NativeUiLayout.Rect bounds = box.bounds();
            NativeUiLayout.Rect container = parent.bounds();
            // The anchors place the knob inside the parent, then the knob is shifted by fraction
            // times the parent's extent less half the slider's extent. For example, parent x 0 and
            // width 100, centre anchors, knob width 10, slider width 100 and fraction 0.25 give 0
            // + 50 - 5 + (25 - 50) = 20.
            float x = container.x() + container.width() * from[0] - bounds.width() * to[0]
                    + (vertical ? 0f : fraction * container.width() - owner.bounds().width() * 0.5f);
            float y = container.y() + container.height() * from[1] - bounds.height() * to[1]
                    + (vertical ? fraction * container.height() - owner.bounds().height() * 0.5f : 0f);
            // The parent's clip is passed in so the moved subtree's clips are recomputed from it.
            result = translate(box, x - bounds.x(), y - bounds.y(), parent.clip());
        }
        if (box.node().type().equals("image")
                && (named(box, owner, "progress_control") || named(box, owner, "progress_hover_control"))) {
            // The ratio uses the uninverted value, so 0.25 gives 0.75; it is written into the
            // node's properties object, which the input and output boxes share, and a later apply
            // overwrites it.
            result.node().properties().addProperty("clip_ratio", 1f - value);
        }
        NativeUiLayout.Box updated = result;
        // Descendants of a moved box are matched with the moved box as parent, so their anchor
        // maths uses its new bounds, while owner stays the slider.
        return withChildren(updated, updated.children().stream()
                .map(child -> update(child, updated, owner, value)).toList());
    }

    private static boolean named(NativeUiLayout.Box box, NativeUiLayout.Box owner, String property) {
        String name = owner.node().string(property, "");
        // An absent or empty name property matches no box, even one whose own name is empty.
        return !name.isEmpty() && box.node().name().equals(name);
    }

    private static NativeUiLayout.Box translate(NativeUiLayout.Box box, float x, float y, NativeUiLayout.Rect parentClip) {
        NativeUiLayout.Rect bounds = shifted(box.bounds(), x, y);
        // Only scroll views and clips_children boxes narrow the clip to their shifted bounds;
        // other boxes take the parent's clip as it is.
        NativeUiLayout.Rect clip = box.node().scroll() || box.node().flag("clips_children", false)
                ? parentClip.intersect(bounds) : parentClip;
        return new NativeUiLayout.Box(box.node(), bounds, clip, box.content(), shifted(box.scrollViewport(), x, y),
                box.layer(), box.children().stream().map(child -> translate(child, x, y, clip)).toList());
    }

    private static NativeUiLayout.Rect shifted(NativeUiLayout.Rect bounds, float x, float y) {
        return new NativeUiLayout.Rect(bounds.x() + x, bounds.y() + y, bounds.width(), bounds.height());
    }

    private static NativeUiLayout.Box withChildren(NativeUiLayout.Box box, List<NativeUiLayout.Box> children) {
        return new NativeUiLayout.Box(box.node(), box.bounds(), box.clip(), box.content(),
                box.scrollViewport(), box.layer(), children);
    }

    private static float[] anchor(String value) {
        return switch (value) {
            case "top_left" -> new float[] {0f, 0f};
            case "top_middle" -> new float[] {0.5f, 0f};
            case "top_right" -> new float[] {1f, 0f};
            case "left_middle" -> new float[] {0f, 0.5f};
            case "center" -> new float[] {0.5f, 0.5f};
            case "right_middle" -> new float[] {1f, 0.5f};
            case "bottom_left" -> new float[] {0f, 1f};
            case "bottom_middle" -> new float[] {0.5f, 1f};
            case "bottom_right" -> new float[] {1f, 1f};
            // Any anchor name outside these nine values throws.
            default -> throw new IllegalArgumentException("Unsupported native UI anchor");
        };
    }
}
