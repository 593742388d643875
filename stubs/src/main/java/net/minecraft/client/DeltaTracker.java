/*
 * Stand-in for Minecraft's DeltaTracker (plain stand-in of the host, see README).
 */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
