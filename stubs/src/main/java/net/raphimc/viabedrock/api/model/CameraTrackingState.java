/*
 * Replacement of extended ViaBedrock's CameraTrackingState, written from the mod's calls: a free camera at a position
 * facing an actor (offset in the actor's own yaw frame) for the camera instruction of a sequence, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record CameraTrackingState(long sequence, CameraPose.Vector position, long targetUniqueId, CameraPose.Vector targetOffset) {
    public static final Type<CameraTrackingState> TYPE = new Type<>(CameraTrackingState.class) {
        @Override
        public CameraTrackingState read(final ByteBuf buffer) {
            return new CameraTrackingState(buffer.readLong(), ModelSupport.readVector(buffer), buffer.readLong(), ModelSupport.readVector(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final CameraTrackingState value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeVector(buffer, value.position());
            buffer.writeLong(value.targetUniqueId());
            ModelSupport.writeVector(buffer, value.targetOffset());
        }
    };
}
