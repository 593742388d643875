/*
 * Replacement of extended ViaBedrock's ActorMotionCommand, written from the mod's calls: the server setting the motion
 * of the local player or of the vehicle it controls (of a prediction epoch) at a frame, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record ActorMotionCommand(
        int entityId,
        UUID uuid,
        UUID lifetime,
        boolean vehicle,
        long vehicleEpoch,
        Position3f motion,
        MovementCorrectionTiming timing
) {
    public static final Type<ActorMotionCommand> TYPE = new Type<>(ActorMotionCommand.class) {
        @Override
        public ActorMotionCommand read(final ByteBuf buffer) {
            return new ActorMotionCommand(
                    buffer.readInt(),
                    ModelSupport.readUuid(buffer),
                    ModelSupport.readUuid(buffer),
                    buffer.readBoolean(),
                    buffer.readLong(),
                    ModelSupport.readPosition(buffer),
                    new MovementCorrectionTiming(buffer.readLong())
            );
        }

        @Override
        public void write(final ByteBuf buffer, final ActorMotionCommand value) {
            buffer.writeInt(value.entityId());
            ModelSupport.writeUuid(buffer, value.uuid());
            ModelSupport.writeUuid(buffer, value.lifetime());
            buffer.writeBoolean(value.vehicle());
            buffer.writeLong(value.vehicleEpoch());
            ModelSupport.writePosition(buffer, value.motion());
            buffer.writeLong(value.timing().frame());
        }
    };
}
