/*
 * Replacement of extended ViaBedrock's CameraAimAssistActivation, written from the mod's calls: whether aim assist may
 * work in the client's camera, and the control the client sends back, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public final class CameraAimAssistActivation {
    private CameraAimAssistActivation() {
    }

    public static boolean allowed(final CameraAimAssistView.Camera camera, final boolean firstPerson) {
        return camera == CameraAimAssistView.Camera.ANY || firstPerson;
    }

    /// Whether aim assist is allowed for the view of this sequence.
    public record Control(long viewSequence, boolean allowed) {
        public static final Type<Control> TYPE = new Type<>(Control.class) {
            @Override
            public Control read(final ByteBuf buffer) {
                return new Control(buffer.readLong(), buffer.readBoolean());
            }

            @Override
            public void write(final ByteBuf buffer, final Control value) {
                buffer.writeLong(value.viewSequence());
                buffer.writeBoolean(value.allowed());
            }
        };
    }
}
