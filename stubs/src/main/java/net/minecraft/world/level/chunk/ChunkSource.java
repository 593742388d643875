/*
 * Stand-in for Minecraft's ChunkSource (plain stand-in of the host, see README): chunks within a square radius of the
 * origin count as loaded.
 */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final int radius;

    public ChunkSource(final int radius) {
        this.radius = radius;
    }

    /// Returns a marker for a loaded chunk, or null.
    public Object getChunk(final int x, final int z, final ChunkStatus status, final boolean load) {
        return Math.abs(x) <= radius && Math.abs(z) <= radius ? Long.valueOf(((long) x << 32) | (z & 0xFFFFFFFFL)) : null;
    }
}
