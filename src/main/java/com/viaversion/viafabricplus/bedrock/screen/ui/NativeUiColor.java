/*
 * Reads colors from JSON (null, a color name or an array of channels), blends two colors linearly,
 * and packs a color into an ARGB int scaled by an inherited alpha.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

record NativeUiColor(float red, float green, float blue, float alpha) {
    static final NativeUiColor WHITE = new NativeUiColor(1F, 1F, 1F, 1F);

    static NativeUiColor parse(final JsonElement source) {
        // Missing colors and unknown names both fall back to opaque white.
        if (source == null || source.isJsonNull()) return WHITE;
        if (source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()) {
            return switch (source.getAsString()) {
                case "black" -> new NativeUiColor(0, 0, 0, 1);
                case "grey", "gray" -> new NativeUiColor(0.5F, 0.5F, 0.5F, 1);
                case "red" -> new NativeUiColor(1, 0, 0, 1);
                case "green" -> new NativeUiColor(0, 1, 0, 1);
                case "blue" -> new NativeUiColor(0, 0, 1, 1);
                case "orange" -> new NativeUiColor(0.85F, 0.5F, 0.2F, 1);
                case "yellow" -> new NativeUiColor(1, 1, 0, 1);
                case "purple" -> new NativeUiColor(1, 0, 1, 1);
                case "cyan" -> new NativeUiColor(0, 1, 1, 1);
                case "nil" -> new NativeUiColor(0, 0, 0, 0);
                default -> WHITE;
            };
        }
        if (!source.isJsonArray()) return WHITE;
        final var color = source.getAsJsonArray();
        return new NativeUiColor(channel(color, 0), channel(color, 1), channel(color, 2), channel(color, 3));
    }

    private static float channel(final JsonArray color, final int index) {
        // Missing or null channels default to 1, so [1, 0, 0] is opaque red.
        if (index >= color.size() || color.get(index).isJsonNull()) return 1F;
        final var component = color.get(index).getAsFloat();
        if (!Float.isFinite(component)) throw new IllegalArgumentException("Non-finite native UI color");
        return component;
    }

    NativeUiColor interpolate(final NativeUiColor color, final float progress) {
        // Progress is not clamped: 0 returns this color, 1 returns the target, and values outside
        // that range extrapolate.
        return new NativeUiColor(this.red + (color.red - this.red) * progress, this.green + (color.green - this.green) * progress, this.blue + (color.blue - this.blue) * progress, this.alpha + (color.alpha - this.alpha) * progress);
    }

    int argb(final float inheritedAlpha) {
        // Alpha is multiplied before packing; e.g. alpha 1 with inherited 0.5 gives round(127.5) =
        // 128, so the top byte is 0x80.
        return byteChannel(this.alpha * inheritedAlpha) << 24 | byteChannel(this.red) << 16 | byteChannel(this.green) << 8 | byteChannel(this.blue);
    }

    private static int byteChannel(final float f) {
        // Clamping before scaling keeps extrapolated or oversized channels within one byte.
        return Math.round(Math.clamp(f, 0F, 1F) * 255F);
    }
}
