/*
 * Replacement of extended ViaBedrock's PlayerCorrection, written from the mod's calls: the server correcting the local
 * player (paired with the Java teleport of teleportId) or the vehicle it controls (of a prediction epoch) at a frame:
 * Bedrock position (feet + originOffset) and Java position, motion, rotation (x pitch, y Bedrock yaw), Java yaw,
 * ground state and a boat's angular velocity (null: none), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position2f;
import net.raphimc.viabedrock.protocol.model.Position3f;

public record PlayerCorrection(
        int entityId,
        UUID uuid,
        UUID lifetime,
        int teleportId,
        boolean vehicle,
        long vehicleEpoch,
        MovementCorrectionTiming timing,
        Position3f position,
        float originOffset,
        Position3f javaPosition,
        Position3f motion,
        Position2f rotation,
        float javaYaw,
        boolean onGround,
        Float angularVelocity
) {
    /// Largest difference per value still taken as equal (float rounding).
    private static final float EPSILON = 1.0E-4F;

    public static final Type<PlayerCorrection> TYPE = new Type<>(PlayerCorrection.class) {
        @Override
        public PlayerCorrection read(final ByteBuf buffer) {
            return new PlayerCorrection(
                    buffer.readInt(),
                    ModelSupport.readUuid(buffer),
                    ModelSupport.readUuid(buffer),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readLong(),
                    new MovementCorrectionTiming(buffer.readLong()),
                    ModelSupport.readPosition(buffer),
                    buffer.readFloat(),
                    ModelSupport.readPosition(buffer),
                    ModelSupport.readPosition(buffer),
                    ModelSupport.readRotation(buffer),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    ModelSupport.readNullable(buffer, ByteBuf::readFloat)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerCorrection value) {
            buffer.writeInt(value.entityId());
            ModelSupport.writeUuid(buffer, value.uuid());
            ModelSupport.writeUuid(buffer, value.lifetime());
            buffer.writeInt(value.teleportId());
            buffer.writeBoolean(value.vehicle());
            buffer.writeLong(value.vehicleEpoch());
            buffer.writeLong(value.timing().frame());
            ModelSupport.writePosition(buffer, value.position());
            buffer.writeFloat(value.originOffset());
            ModelSupport.writePosition(buffer, value.javaPosition());
            ModelSupport.writePosition(buffer, value.motion());
            ModelSupport.writeRotation(buffer, value.rotation());
            buffer.writeFloat(value.javaYaw());
            buffer.writeBoolean(value.onGround());
            ModelSupport.writeNullable(buffer, value.angularVelocity(), ByteBuf::writeFloat);
        }
    };

    /// Whether an actor's Java state (position, motion, ground, Java pitch/yaw, angular velocity or null) differs from
    /// this correction; rotation and angular velocity count for vehicles only.
    public boolean differs(final Position3f position, final Position3f motion, final boolean onGround, final Position2f rotation, final Float angular) {
        if (differs(position, javaPosition) || differs(motion, this.motion) || onGround != this.onGround) {
            return true;
        }
        if (!vehicle) {
            return false;
        }
        if (differs(rotation.x(), this.rotation.x()) || differs(rotation.y(), javaYaw)) {
            return true;
        }
        return angularVelocity != null && (angular == null || differs(angular, angularVelocity));
    }

    private static boolean differs(final Position3f first, final Position3f second) {
        return differs(first.x(), second.x()) || differs(first.y(), second.y()) || differs(first.z(), second.z());
    }

    private static boolean differs(final float first, final float second) {
        return !(Math.abs(first - second) <= EPSILON);
    }
}
