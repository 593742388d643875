/*
 * Stand-in for Minecraft's ChunkStatus (plain stand-in of the host, see README).
 */
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    /**
     * Minecraft also has the generation steps between these two.
     */
    EMPTY, FULL
}
