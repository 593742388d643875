/*
 * Stand-in for Minecraft's Mth (plain stand-in of the host, see README): the game's maths helpers (sine and cosine
 * computed exactly, not from a table).
 */
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = (float) Math.PI / 180.0F;

    private Mth() {
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float sin(final float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(final float radians) {
        return (float) Math.cos(radians);
    }

    /// The angle in degrees brought into [-180, 180).
    public static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /// The angle between the two, the short way round, at the fraction.
    public static float rotLerp(final float delta, final float start, final float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
