/*
 * Keeps per-connection seat data for Bedrock passengers, stored lazily as a StorableObject on the
 * connection. update records an anchor from the passenger's seat position and its vehicle, or
 * removes the anchor when either is unknown. ridingPosition returns null unless the stored anchor
 * matches both the passenger and vehicle UUIDs. When they match, it rotates the seat offset by the
 * vehicle yaw plus a stored yaw correction and adjusts by eye offsets.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.entity.Entity;
import net.raphimc.viabedrock.protocol.model.Position3f;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;

public final class BedrockRidingAnchors implements StorableObject {
    /**
     * Keyed by Java entity id. The concurrent map lets updates and reads proceed without external
     * locking.
     */
    private final Map<Integer, Anchor> anchors = new ConcurrentHashMap<>();

    private BedrockRidingAnchors() {
    }

    public static void update(final UserConnection connection, final Entity passenger) {
        BedrockRidingAnchors store = connection.get(BedrockRidingAnchors.class);
        final EntityTracker tracker = connection.get(EntityTracker.class);
        // A missing tracker counts the same as an unknown vehicle.
        final Entity vehicle = tracker == null ? null : tracker.getEntityByRid(passenger.mountEntityRuntimeId());
        final Position3f seat = passenger.riderSeatPosition().orElse(null);
        // Without both a vehicle and a seat there is nothing to anchor, so any stale anchor for
        // this passenger is dropped.
        if (vehicle == null || seat == null) {
            remove(connection, passenger);
            return;
        }
        // The store is only created once there is an anchor to put in it.
        if (store == null) {
            store = new BedrockRidingAnchors();
            connection.put(store);
        }
        // nativeYawOffset is the Bedrock yaw minus the Java yaw. With 90 and 0 the offset is 90,
        // which is added back to the Java yaw when the position is computed.
        store.anchors.put(passenger.javaId(), new Anchor(
                passenger.javaUuid(),
                vehicle.javaUuid(),
                new Vec3(seat.x(), seat.y(), seat.z()),
                passenger.eyeOffset(),
                vehicle.eyeOffset(),
                vehicle.rotation().y() - vehicle.javaRotation().y()
        ));
    }

    public static void remove(final UserConnection connection, final Entity passenger) {
        final BedrockRidingAnchors store = connection.get(BedrockRidingAnchors.class);
        if (store != null) {
            // Returning null from computeIfPresent removes the entry. This happens only when the
            // stored anchor belongs to the same UUID, so an anchor stored under a reused id by
            // another entity survives.
            store.anchors.computeIfPresent(
                    passenger.javaId(),
                    (id, anchor) -> anchor.passenger().equals(passenger.javaUuid()) ? null : anchor
            );
        }
    }

    public static Vec3 ridingPosition(
            final UserConnection connection,
            final int passengerId,
            final UUID passengerUuid,
            final UUID vehicleUuid,
            final Vec3 vehiclePosition,
            final float vehicleYaw,
            final Vec3 passengerAttachment
    ) {
        // A null result means no native anchor applies.
        if (connection == null) {
            return null;
        }
        final BedrockRidingAnchors store = connection.get(BedrockRidingAnchors.class);
        final Anchor anchor = store == null ? null : store.anchors.get(passengerId);
        // The UUID checks reject anchors left behind by a reused entity id or by a passenger that
        // now rides a different vehicle.
        if (anchor == null || !anchor.passenger().equals(passengerUuid) || !anchor.vehicle().equals(vehicleUuid)) {
            return null;
        }
        return anchor.position(vehiclePosition, vehicleYaw, passengerAttachment);
    }

    private record Anchor(
            UUID passenger,
            UUID vehicle,
            Vec3 seat,
            float passengerEyeOffset,
            float vehicleEyeOffset,
            float nativeYawOffset
    ) {
        Vec3 position(final Vec3 vehiclePosition, final float vehicleYaw, final Vec3 passengerAttachment) {
            // Example: a total yaw of 90 gives radians of -π/2, cos 0 and sin -1, so a seat at (1,
            // y, 0) becomes (0, y, 1). The seat height is not rotated.
            final double radians = Math.toRadians(-(vehicleYaw + this.nativeYawOffset));
            final double cos = Math.cos(radians);
            final double sin = Math.sin(radians);
            final Vec3 offset = new Vec3(
                    this.seat.x * cos + this.seat.z * sin,
                    this.seat.y,
                    this.seat.z * cos - this.seat.x * sin
            );
            return vehiclePosition
                    .add(offset)
                    // Shift by the difference between the vehicle's and the passenger's eye offsets
                    .add(0D, this.vehicleEyeOffset - this.passengerEyeOffset, 0D)
                    .add(passengerAttachment);
        }
    }
}
