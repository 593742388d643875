/*
 * Replacement of extended ViaBedrock's ActorSpatialCommand, written from the mod's calls: the server moving an actor
 * (Java entity id, lifetime) to a Bedrock position (feet + originOffset, null: none) over a number of physics ticks,
 * with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record ActorSpatialCommand(UUID uuid, UUID lifetime, int entityId, Position3f position, float originOffset, int interpolationSteps) {
    public static final Type<ActorSpatialCommand> TYPE = new Type<>(ActorSpatialCommand.class) {
        @Override
        public ActorSpatialCommand read(final ByteBuf buffer) {
            return new ActorSpatialCommand(
                    ModelSupport.readUuid(buffer),
                    ModelSupport.readUuid(buffer),
                    buffer.readInt(),
                    ModelSupport.readNullable(buffer, ModelSupport::readPosition),
                    buffer.readFloat(),
                    buffer.readInt()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final ActorSpatialCommand value) {
            ModelSupport.writeUuid(buffer, value.uuid());
            ModelSupport.writeUuid(buffer, value.lifetime());
            buffer.writeInt(value.entityId());
            ModelSupport.writeNullable(buffer, value.position(), ModelSupport::writePosition);
            buffer.writeFloat(value.originOffset());
            buffer.writeInt(value.interpolationSteps());
        }
    };
}
