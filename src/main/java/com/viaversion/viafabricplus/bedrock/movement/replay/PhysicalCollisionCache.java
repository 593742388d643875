/*
 * Collects collision boxes fetched for regions around a position, so repeated queries fetch only
 * the parts not yet covered. A cache built from an earlier Snapshot inherits its covered box and
 * shapes when MovementCollisionQuery.reuses accepts both positions, and actor-owned shapes are
 * refreshed to their current native positions. gather fetches the missing regions through the
 * caller's function, sets the covered box to the request and returns every held shape. snapshot
 * passes this state on to a later cache.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.model.CollisionContact;
import net.raphimc.viabedrock.api.model.MovementCollisionQuery;
import net.raphimc.viabedrock.api.model.NativeActorBoundsMessage;
import net.raphimc.viabedrock.api.model.NativeActorMessage;
import net.raphimc.viabedrock.api.model.NativeMovementSources;
import net.raphimc.viabedrock.protocol.model.Position3f;

/**
 * Caches collision shapes gathered for queried regions so that later queries near the same position can reuse them.
 */
public final class PhysicalCollisionCache {

    private final Position3f position;
    /**
     * The region already covered by shapes. It is null until the first gather, unless it was
     * inherited from a snapshot.
     */
    private CollisionContact.Box bounds;
    private final List<Shape> shapes = new ArrayList<>();

    public PhysicalCollisionCache(final Position3f position, final Snapshot captured) {
        this.position = position;
        if (captured != null && MovementCollisionQuery.reuses(captured.position, position)) {
            this.bounds = captured.bounds;
            // Fixed shapes carry over unchanged. Actor shapes are recomputed when their owner is
            // still valid.
            captured.shapes.forEach(shape -> this.shapes.add(shape.refresh()));
        }
    }

    public List<VoxelShape> gather(final CollisionContact.Box requested, final Function<CollisionContact.Box, List<Shape>> fetch) {
        // When nothing is missing, the held shapes are returned without fetching. After a fetch,
        // the covered box becomes the requested box itself.
        final List<CollisionContact.Box> missing = MovementCollisionQuery.missing(requested, this.bounds);
        if (!missing.isEmpty()) {
            for (final CollisionContact.Box region : missing) {
                this.shapes.addAll(fetch.apply(region));
            }
            this.bounds = requested;
        }
        // Shapes are converted on every call, so the result includes all regions fetched so far,
        // including those inherited from a snapshot.
        return this.shapes.stream().map(shape -> Shapes.create(shape.bounds)).toList();
    }

    public Snapshot snapshot() {
        // The Snapshot copies the shape list, so later gathers on this cache leave it unchanged.
        return new Snapshot(this.position, this.bounds, this.shapes);
    }

    public record Shape(AABB bounds, Owner owner) {

        public static Shape fixed(final AABB bounds) {
            return new Shape(bounds, null);
        }

        /**
         * Stores the owner's identity, native lifetime and interpolation choice so refresh can
         * later find and check the same native actor. Without tracked movement, the empty
         * interpolation is stored.
         */
        public static Shape actor(final Entity actor) {
            final NativeMovementSources movement = BedrockActorState.movement(actor.getUUID());
            return new Shape(actor.getBoundingBox(), new Owner(
                actor,
                actor.level(),
                actor.getId(),
                actor.getUUID(),
                BedrockActorState.lifetime(actor.getUUID()),
                movement == null ? NativeMovementSources.Interpolation.EMPTY : movement.interpolation()
            ));
        }

        /**
         * Missing native state, a lifetime mismatch, no interpolated position, or dimensions
         * rejected with IllegalArgumentException all keep the old box rather than dropping the
         * shape.
         */
        private Shape refresh() {
            if (this.owner == null || !this.owner.valid()) {
                return this;
            }
            final NativeMovementSources movement = BedrockActorState.movement(this.owner.uuid);
            final NativeActorBoundsMessage dimensions = BedrockActorState.bounds(this.owner.uuid);
            final NativeActorMessage.Snapshot metadata = BedrockActorState.state(this.owner.uuid);
            if (movement == null
                || dimensions == null
                || metadata == null
                || dimensions.width() == null
                || dimensions.height() == null
                || !movement.command().lifetime().equals(this.owner.lifetime)) {
                return this;
            }
            final Position3f point = movement.position(this.owner.interpolation);
            if (point == null) {
                return this;
            }
            final CollisionContact.Box refreshed;
            try {
                // Width and height are scaled by the current metadata scale and placed around the
                // interpolated point using the command's origin offset.
                refreshed = NativeMovementSources.bounds(
                    point,
                    NativeActorBoundsMessage.scaledDimension(dimensions.width(), metadata.scale()),
                    NativeActorBoundsMessage.scaledDimension(dimensions.height(), metadata.scale()),
                    movement.command().originOffset()
                );
            } catch (final IllegalArgumentException unavailableDimensions) {
                return this;
            }
            return new Shape(
                new AABB(refreshed.minX(), refreshed.minY(), refreshed.minZ(), refreshed.maxX(), refreshed.maxY(), refreshed.maxZ()),
                this.owner
            );
        }

    }

    public record Owner(
        Entity actor,
        Level level,
        int id,
        UUID uuid,
        UUID lifetime,
        NativeMovementSources.Interpolation interpolation
    ) {

        /**
         * Same identity checks as PhysicalActorState.valid, but with no local-player exemption:
         * the level must still map the id to this entity.
         */
        private boolean valid() {
            return !this.actor.isRemoved()
                && this.actor.level() == this.level
                && this.actor.getId() == this.id
                && this.actor.getUUID().equals(this.uuid)
                && this.level.getEntity(this.id) == this.actor
                && Objects.equals(BedrockActorState.liveLifetime(this.uuid), this.lifetime);
        }

    }

    public record Snapshot(Position3f position, CollisionContact.Box bounds, List<Shape> shapes) {

        public Snapshot {
            shapes = List.copyOf(shapes);
        }

    }

}
