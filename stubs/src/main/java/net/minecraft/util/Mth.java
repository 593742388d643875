/*
 * Stand-in for Minecraft's Mth (plain stand-in of the host, see README).
 */
package net.minecraft.util;

public final class Mth {
    public static final float DEG_TO_RAD = (float) Math.PI / 180.0F;

    private Mth() {
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }
}
