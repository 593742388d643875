/*
 * Applies a server player correction to an actor. It sets the position, motion and ground flag,
 * and for vehicles also the rotation and a boat's angular velocity. It then rebuilds the bounding
 * box around the corrected point.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.PlayerCorrection;
import net.raphimc.viabedrock.protocol.model.Position3f;

public final class PhysicalMovementCorrection {
    private PhysicalMovementCorrection() {
    }

    public static void apply(final Entity actor, final PlayerCorrection correction) {
        final Position3f position = correction.javaPosition();
        actor.setPos(position.x(), position.y(), position.z());
        actor.setDeltaMovement(new Vec3(
            correction.motion().x(), correction.motion().y(), correction.motion().z()
        ));
        actor.setOnGround(correction.onGround());
        // Rotation is applied only to vehicle corrections; pitch comes from rotation().x, yaw from
        // the Java-converted value.
        if (correction.vehicle()) {
            actor.setXRot(correction.rotation().x());
            actor.setYRot(correction.javaYaw());
            // Angular velocity applies only to boats and only when the correction carries one.
            if (correction.angularVelocity() != null && actor instanceof AbstractBoat) {
                ((PhysicalStateAccess.Boat) actor).correctAngularVelocity(correction.angularVelocity());
            }
        }

        // The bounding box is rebuilt from the corrected position, offset down to the actor's feet
        final float halfWidth = actor.getBbWidth() * 0.5F;
        // The box uses position(), not javaPosition(), minus originOffset: y 65.62 with offset
        // 1.62 gives minY 64.0, and a 0.6 by 1.8 actor spans x ±0.3 and y 64.0 to 65.8.
        final float minY = correction.position().y() - correction.originOffset();
        actor.setBoundingBox(new AABB(
            correction.position().x() - halfWidth, minY,
            correction.position().z() - halfWidth,
            correction.position().x() + halfWidth, minY + actor.getBbHeight(),
            correction.position().z() + halfWidth
        ));
    }
}
