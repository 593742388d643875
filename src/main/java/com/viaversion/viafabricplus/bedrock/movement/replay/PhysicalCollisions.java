/*
 * Routes an actor's movement collision through a per-actor collision cache while physics is being
 * recorded or replayed. collide caps the requested motion and stores the actor, its cache and the
 * swept query box in a thread-local Move. It then calls collect, so the cache is filled through
 * fetch, and only after that runs the original collision with the capped motion. fetch turns
 * nearby entities, missing chunks, the space below the world, block shapes and the world border
 * into cache shapes.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.model.CollisionContact;
import net.raphimc.viabedrock.api.model.MovementCollisionQuery;
import net.raphimc.viabedrock.api.model.MovementCollisionWorld;
import net.raphimc.viabedrock.protocol.model.Position3f;

public final class PhysicalCollisions {
    /**
     * Holds the move being collided on this thread; collide saves and restores the previous value,
     * so nested calls unwind correctly.
     */
    private static final ThreadLocal<Move> CURRENT = new ThreadLocal<>();

    private PhysicalCollisions() {
    }

    public static Vec3 collide(final Entity actor, final Vec3 requested, final Function<Vec3, Vec3> original) {
        final PhysicalCollisionCache cache = PhysicalReplayContext.collisions(actor);
        // A null cache means the actor is neither recorded nor replayed, so the original collision
        // runs with the uncapped motion.
        if (cache == null) return original.apply(requested);

        // Cap the motion and gather the shapes around the swept bounds before the original collision runs
        final Position3f motion = position(requested);
        final Position3f capped = MovementCollisionQuery.cap(motion);
        // When cap hands back the motion object itself, the requested vector is reused as is and
        // no float rounding is added; otherwise the capped float values become the motion.
        final Vec3 effective = capped == motion ? requested : new Vec3(capped.x(), capped.y(), capped.z());
        final Move previous = CURRENT.get();
        CURRENT.set(new Move(actor, cache, MovementCollisionQuery.bounds(
            box(actor.getBoundingBox()), capped, actor.maxUpStep()
        )));
        try {
            // The returned list is dropped; the call makes the cache gather the swept region
            // before the original collision reads shapes through collect.
            collect(actor.level());
            return original.apply(effective);
        } finally {
            // Restoring instead of always removing keeps an outer collide on this thread working
            // after an inner one returns.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public static boolean active(final Entity actor) {
        final Move move = CURRENT.get();
        return move != null && move.actor == actor;
    }

    public static List<VoxelShape> collect(final Level level) {
        final Move move = CURRENT.get();
        // Yields null when no move is active on this thread or the level is not the moving
        // actor's; otherwise the cache answers for the query box and calls fetch for any region it
        // needs.
        return move == null || move.actor.level() != level ? null : move.cache.gather(
            move.query, region -> fetch(move.actor, region)
        );
    }

    private static List<PhysicalCollisionCache.Shape> fetch(final Entity actor, final CollisionContact.Box region) {
        final Level level = actor.level();
        final AABB bounds = box(region);
        final List<PhysicalCollisionCache.Shape> boxes = new ArrayList<>();
        // The region grows by 1.0E-7 on each side, so entities touching its faces are still found;
        // spectators and entities the actor cannot collide with are skipped.
        for (final Entity collider : level.getEntities(
            actor, bounds.inflate(1.0E-7D), EntitySelector.NO_SPECTATORS.and(actor::canCollideWith)
        )) boxes.add(PhysicalCollisionCache.Shape.actor(collider));

        // Here x and z go to loaded unshifted, unlike the block walk below, which shifts block
        // coordinates by 4.
        MovementCollisionWorld.unloaded(region, (x, z) -> loaded(level, x, z), shape ->
            boxes.add(PhysicalCollisionCache.Shape.fixed(box(shape)))
        );
        final CollisionContact.Box below = MovementCollisionWorld.belowWorld(region, level.getMinY());
        if (below != null) boxes.add(PhysicalCollisionCache.Shape.fixed(box(below)));

        final CollisionContext context = CollisionContext.of(actor);
        final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        // Block coordinates are shifted to chunk coordinates for the loaded check
        MovementCollisionWorld.blocks(
            region, level.getMinY(), level.getMaxY(), (x, z) -> loaded(level, x >> 4, z >> 4), (x, y, z) -> {
                // One mutable position is reused for every block, and move offsets each shape to
                // world coordinates.
                position.set(x, y, z);
                final BlockState block = level.getBlockState(position);
                copy(block.getCollisionShape(level, position, context).move(x, y, z), boxes);
            }
        );

        final WorldBorder border = level.getWorldBorder();
        if (border.isInsideCloseToBorder(actor, bounds)) copy(border.getCollisionShape(), boxes);
        return boxes;
    }

    private static boolean loaded(final Level level, final int x, final int z) {
        // With false the chunk is neither loaded nor generated, so only chunks already held at
        // FULL status count as loaded.
        return level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    private static void copy(
        final VoxelShape shape, final List<PhysicalCollisionCache.Shape> target
    ) {
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
            target.add(PhysicalCollisionCache.Shape.fixed(
                new AABB(minX, minY, minZ, maxX, maxY, maxZ)
            ))
        );
    }

    static Position3f position(final Vec3 position) {
        return new Position3f((float) position.x, (float) position.y, (float) position.z);
    }

    private static AABB box(final CollisionContact.Box box) {
        return new AABB(
            box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()
        );
    }

    /**
     * Narrows to float; the reverse box conversion widens those float values back to double.
     */
    private static CollisionContact.Box box(final AABB box) {
        return new CollisionContact.Box(
            (float) box.minX, (float) box.minY, (float) box.minZ,
            (float) box.maxX, (float) box.maxY, (float) box.maxZ
        );
    }

    private record Move(
        Entity actor, PhysicalCollisionCache cache, CollisionContact.Box query
    ) {
    }
}
