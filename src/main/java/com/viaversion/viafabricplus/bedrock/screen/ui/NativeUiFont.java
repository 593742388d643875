/*
 * Derives a text scale from the font_size keyword times font_scale_factor and uses it to turn wrap
 * widths and line counts into layout sizes. Invalid scales or line heights throw instead of
 * producing bad sizes.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

public final class NativeUiFont {

    private NativeUiFont() {
    }

    /**
     * For example, "large" with a factor of 0.75 gives 1.5; unknown keywords count as "normal".
     */
    public static float scale(NativeUiScene.Node node) {
        float scale = fontSizeScale(node.string("font_size", "normal"))
            * node.number("font_scale_factor", 1.0f);
        // NaN and infinities fail the finiteness check. Zero is allowed, and wrapWidth treats it
        // as never wrapping.
        if (Float.isFinite(scale) && !(scale < 0.0f)) {
            return scale;
        }
        throw new IllegalArgumentException("Unsupported native UI font scale");
    }

    /** Converts Bedrock screen-pixel wrapping space into Minecraft's unscaled glyph space. */
    public static int wrapWidth(NativeUiScene.Node node, float screenWidth) {
        float scale = scale(node);
        // For example, 100 screen pixels at scale 2 wrap at 50 glyph units, never less than 1.
        return scale == 0.0f ? Integer.MAX_VALUE : Math.max(1, (int) (screenWidth / scale));
    }

    public static float lineHeight(NativeUiScene.Node node, int fallback) {
        float height = node.number("font_line_height", fallback);
        // Accepts only finite heights in the range (0, 4096].
        if (Float.isFinite(height) && !(height <= 0.0f) && !(height > 4096.0f)) {
            return height;
        }
        throw new IllegalArgumentException("Unsupported native UI font line height");
    }

    public static NativeUiLayout.Size intrinsic(NativeUiScene.Node node, float requestedWidth, int lines, int defaultLineHeight) {
        float scale = scale(node);
        return new NativeUiLayout.Size(requestedWidth * scale, lines * lineHeight(node, defaultLineHeight) * scale);
    }

    public static NativeUiLayout.Size constrained(NativeUiScene.Node node, float requestedWidth, int lines, int defaultLineHeight) {
        // Unlike intrinsic, the width is kept as given and only the height is scaled.
        return new NativeUiLayout.Size(requestedWidth, lines * lineHeight(node, defaultLineHeight) * scale(node));
    }

    private static float fontSizeScale(String size) {
        return switch (size) {
            case "small" -> 0.5f;
            case "normal" -> 1.0f;
            case "large" -> 2.0f;
            case "extra_large" -> 4.0f;
            default -> 1.0f;
        };
    }
}
