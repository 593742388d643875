package com.viaversion.viafabricplus.bedrock.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/// Decides how Bedrock nametag text follows the native Bedrock behavior.
public final class BedrockNameTags {
    private static final int LINE_ADVANCE = 10;

    private BedrockNameTags() {
    }

    /// In a native context, occluded normal tags render translucent and
    /// see-through tags are forced opaque. Other contexts keep the caller's color.
    public static int foregroundColor(
        final boolean bedrock, final boolean seeThrough, final Font.DisplayMode mode, final int color
    ) {
        if (!bedrock) {
            return color;
        }
        // For see-through or non-normal display, only SEE_THROUGH gets full alpha. The other modes
        // keep the caller's color.
        if (seeThrough || mode != Font.DisplayMode.NORMAL) {
            return mode == Font.DisplayMode.SEE_THROUGH ? color | 0xff000000 : color;
        }
        // Keeps RGB and replaces alpha with 0x20. Example: 0xFFFFFFFF becomes 0x20FFFFFF.
        return (color & 0x00ffffff) | 0x20000000;
    }

    /// Converts the shared record scale into the Bedrock name-tag pixel scale.
    public static float pixelScale(final float recordScale) {
        // Example: a record scale of 1 gives 1.6 × 0.016666668 ≈ 0.0267.
        return (recordScale * 1.6f) * 0.016666668f;
    }

    /// Recovers the text center from its submitted negation, truncated to whole
    /// pixels the same way the renderer does.
    public static float centerX(final float submittedCenterNegation) {
        // The int cast truncates toward zero. Example: a submitted -12.7 gives 12, so the center
        // is -12.
        final int rendererNegation = (int) -submittedCenterNegation;
        return -(float) rendererNegation;
    }

    /// Returns the visual lift for additional Bedrock rows, 0.125 blocks per extra row.
    public static double rowLift(final int rows) {
        // 10 / 80 = 0.125 per row. Zero or one row gives 0, and three rows give 0.25.
        return Math.max(0, rows - 1) * (LINE_ADVANCE / 80.0d);
    }

    /// Splits a nametag into lines at newlines after removing empty rows.
    public static List<Line> layout(final Component name, final int baseY) {
        // An empty name yields no lines. A name without a newline is returned as its original
        // component.
        if (name.getString().isEmpty()) {
            return List.of();
        }
        if (!name.getString().contains("\n")) {
            return List.of(new Line(name, baseY));
        }
        final List<MutableComponent> rows = new ArrayList<>();
        rows.add(Component.empty());
        // Visits every styled piece in order. Each newline starts a new row, and every fragment
        // keeps the style of its piece. Returning empty keeps the visit going to the end.
        name.visit((style, text) -> {
            int start = 0;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '\n') {
                    append(rows.getLast(), text.substring(start, index), style);
                    rows.add(Component.empty());
                    start = index + 1;
                }
            }
            append(rows.getLast(), text.substring(start), style);
            return Optional.empty();
        }, Style.EMPTY);
        rows.removeIf(row -> row.getString().isEmpty());
        final List<Line> lines = new ArrayList<>(rows.size());
        for (int index = 0; index < rows.size(); index++) {
            lines.add(new Line(rows.get(index), baseY + index * LINE_ADVANCE));
        }
        return List.copyOf(lines);
    }

    private static void append(final MutableComponent owner, final String text, final Style style) {
        if (!text.isEmpty()) {
            owner.append(Component.literal(text).setStyle(style));
        }
    }

    public record Line(Component text, int baseline) {
    }
}
