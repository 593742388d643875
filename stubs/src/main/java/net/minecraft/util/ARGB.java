/*
 * Stand-in for Minecraft's ARGB (plain stand-in of the host, see README): colours packed as alpha, red, green, blue
 * bytes in an int.
 */
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int color(final int alpha, final int red, final int green, final int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /// Opaque grey of the brightness (0 black, 1 white).
    public static int gray(final float brightness) {
        final int value = Math.round(Math.clamp(brightness, 0.0F, 1.0F) * 255.0F);
        return color(255, value, value, value);
    }
}
