/*
 * Replacement of extended ViaBedrock's CameraFollowState, written from the mod's calls: the boom camera orbiting an actor
 * (null unique id: the local player) for the camera instruction of a sequence, with its codec. Angles are Java degrees.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record CameraFollowState(long sequence, Long actorUniqueId, CameraPose.Vector offset, float radius, float pitch, float yaw) {
    public static final Type<CameraFollowState> TYPE = new Type<>(CameraFollowState.class) {
        @Override
        public CameraFollowState read(final ByteBuf buffer) {
            return new CameraFollowState(
                    buffer.readLong(),
                    ModelSupport.readNullable(buffer, ByteBuf::readLong),
                    ModelSupport.readVector(buffer),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraFollowState value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeNullable(buffer, value.actorUniqueId(), ByteBuf::writeLong);
            ModelSupport.writeVector(buffer, value.offset());
            buffer.writeFloat(value.radius());
            buffer.writeFloat(value.pitch());
            buffer.writeFloat(value.yaw());
        }
    };
}
