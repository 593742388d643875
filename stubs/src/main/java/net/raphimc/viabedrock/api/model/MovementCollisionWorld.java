/*
 * Replacement of extended ViaBedrock's MovementCollisionWorld, written from the mod's calls: which parts of a
 * collision region count as solid (unloaded chunks, below the world) and which block positions to look at.
 */
package net.raphimc.viabedrock.api.model;

import java.util.function.Consumer;

public final class MovementCollisionWorld {

    private MovementCollisionWorld() {
    }

    /// Reports the part of the region in each chunk column that is not loaded; unloaded chunks are solid.
    public static void unloaded(final CollisionContact.Box region, final Columns loaded, final Consumer<CollisionContact.Box> solid) {
        for (int chunkX = (int) Math.floor(region.minX()) >> 4; chunkX <= (int) Math.floor(region.maxX()) >> 4; chunkX++) {
            for (int chunkZ = (int) Math.floor(region.minZ()) >> 4; chunkZ <= (int) Math.floor(region.maxZ()) >> 4; chunkZ++) {
                if (!loaded.test(chunkX, chunkZ)) {
                    solid.accept(new CollisionContact.Box(
                            Math.max(region.minX(), chunkX << 4), region.minY(), Math.max(region.minZ(), chunkZ << 4),
                            Math.min(region.maxX(), (chunkX + 1) << 4), region.maxY(), Math.min(region.maxZ(), (chunkZ + 1) << 4)
                    ));
                }
            }
        }
    }

    /// The part of the region below the world's floor, which is solid, or null.
    public static CollisionContact.Box belowWorld(final CollisionContact.Box region, final int minY) {
        return region.minY() < minY ? new CollisionContact.Box(region.minX(), region.minY(), region.minZ(),
                region.maxX(), Math.min(region.maxY(), minY), region.maxZ()) : null;
    }

    /// Visits every block position the region touches inside the world's height, in loaded columns.
    public static void blocks(final CollisionContact.Box region, final int minY, final int maxY, final Columns loaded, final Blocks visitor) {
        final int fromY = Math.max(minY, (int) Math.floor(region.minY()) - 1);
        final int toY = Math.min(maxY, (int) Math.floor(region.maxY()));
        for (int x = (int) Math.floor(region.minX()); x <= (int) Math.floor(region.maxX()); x++) {
            for (int z = (int) Math.floor(region.minZ()); z <= (int) Math.floor(region.maxZ()); z++) {
                if (!loaded.test(x, z)) {
                    continue;
                }
                for (int y = fromY; y <= toY; y++) {
                    visitor.accept(x, y, z);
                }
            }
        }
    }

    @FunctionalInterface
    public interface Columns {
        boolean test(int x, int z);
    }

    @FunctionalInterface
    public interface Blocks {
        void accept(int x, int y, int z);
    }
}
