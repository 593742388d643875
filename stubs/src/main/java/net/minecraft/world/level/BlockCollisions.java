/*
 * Stand-in for Minecraft's BlockCollisions (plain stand-in of the host, see README): the collision shapes (placed in
 * the world) of the blocks that meet a box, one after another. It walks the cells of the box grown by one; a cell on
 * the grown box's faces or edges only counts when its block's collision reaches out of its cell, and corners never.
 */
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Cursor3D;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> implements Iterator<T> {
    private static final double EPSILON = 1.0E-7;
    private final Level level;
    private final AABB box;
    private final CollisionContext context;
    private final Cursor3D cursor;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> resultProvider;
    private T next;

    public BlockCollisions(final Level level, final Entity entity, final AABB box,
                           final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> resultProvider) {
        this.level = level;
        this.box = box;
        this.context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        this.resultProvider = resultProvider;
        this.cursor = new Cursor3D(Mth.floor(box.minX - EPSILON) - 1, Mth.floor(box.minY - EPSILON) - 1,
                Mth.floor(box.minZ - EPSILON) - 1, Mth.floor(box.maxX + EPSILON) + 1, Mth.floor(box.maxY + EPSILON) + 1,
                Mth.floor(box.maxZ + EPSILON) + 1);
    }

    /// The level where the column's chunk is loaded, else null.
    private BlockGetter getChunk(final int x, final int z) {
        return level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false) == null ? null : level;
    }

    protected T computeNext() {
        while (cursor.advance()) {
            final int x = cursor.nextX();
            final int y = cursor.nextY();
            final int z = cursor.nextZ();
            final int type = cursor.getNextType();
            if (type == 3) {
                continue;
            }
            final BlockGetter chunk = getChunk(x, z);
            if (chunk == null) {
                continue;
            }
            pos.set(x, y, z);
            final BlockState state = chunk.getBlockState(pos);
            // Type 2 cells pass here on a large collision shape, like type 1; Minecraft keeps a
            // type 2 cell only when it holds a moving piston.
            if (type > 0 && !state.hasLargeCollisionShape()) {
                continue;
            }
            final VoxelShape shape = state.getCollisionShape(chunk, pos, context);
            if (shape.isEmpty()) {
                continue;
            }
            final VoxelShape placed = shape.move(x, y, z);
            for (final AABB part : placed.toAabbs()) {
                if (part.intersects(box)) {
                    return resultProvider.apply(pos, placed);
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next == null) {
            next = computeNext();
        }
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final T result = next;
        next = null;
        return result;
    }
}
