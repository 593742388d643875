/*
 * Replacement of extended ViaBedrock's CameraPositionState, written from the mod's calls: the server's camera
 * instruction (mode, free-camera pose, transition) with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record CameraPositionState(
        long sequence,
        Mode mode,
        boolean live,
        boolean playerAudio,
        CameraPose.Vector position,
        float pitch,
        float yaw,
        float duration,
        CameraPose.Ease ease
) {
    public static final CameraPositionState EMPTY = new CameraPositionState(
            -1L, Mode.LOCAL, false, false, new CameraPose.Vector(0.0F, 0.0F, 0.0F), 0.0F, 0.0F, 0.0F, CameraPose.Ease.LINEAR
    );

    public static final Type<CameraPositionState> TYPE = new Type<>(CameraPositionState.class) {
        @Override
        public CameraPositionState read(final ByteBuf buffer) {
            return new CameraPositionState(
                    buffer.readLong(),
                    ModelSupport.readEnum(buffer, Mode.values()),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    ModelSupport.readVector(buffer),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    ModelSupport.readEnum(buffer, CameraPose.Ease.values())
            );
        }

        @Override
        public void write(final ByteBuf buffer, final CameraPositionState value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeEnum(buffer, value.mode());
            buffer.writeBoolean(value.live());
            buffer.writeBoolean(value.playerAudio());
            ModelSupport.writeVector(buffer, value.position());
            buffer.writeFloat(value.pitch());
            buffer.writeFloat(value.yaw());
            buffer.writeFloat(value.duration());
            ModelSupport.writeEnum(buffer, value.ease());
        }
    };

    /// Who places the camera; the ordinals double as CameraPose rendering modes.
    public enum Mode {
        LOCAL,
        FIRST_PERSON,
        THIRD_PERSON,
        THIRD_PERSON_FRONT,
        FREE,
        BOOM
    }
}
