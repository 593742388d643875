/*
 * Stand-in for Minecraft's ValueInput (plain stand-in of the host, see README): saved values read by key, with a
 * fallback for a missing or differently typed value.
 */
package net.minecraft.world.level.storage;

public interface ValueInput {
    int getIntOr(String key, int fallback);

    boolean getBooleanOr(String key, boolean fallback);

    String getStringOr(String key, String fallback);
}
