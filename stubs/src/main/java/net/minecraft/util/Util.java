/*
 * Stand-in for Minecraft's Util (plain stand-in of the host, see README).
 */
package net.minecraft.util;

public final class Util {

    private Util() {
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    /// Milliseconds of a monotonic clock (for timing, not the time of day).
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }
}
