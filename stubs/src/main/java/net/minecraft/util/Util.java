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
}
