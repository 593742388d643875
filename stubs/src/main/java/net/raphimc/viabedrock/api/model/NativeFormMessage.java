/*
 * Replacement of extended ViaBedrock's NativeFormMessage, written from the mod's calls: a server form to show natively
 * (the Bedrock form id and its scene document as a JSON string), with its codec, used by simple and custom forms.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeFormMessage(int formId, String scene) {
    public static final Type<NativeFormMessage> TYPE = new Type<>(NativeFormMessage.class) {
        @Override
        public NativeFormMessage read(final ByteBuf buffer) {
            return new NativeFormMessage(buffer.readInt(), ModelSupport.readString(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFormMessage value) {
            buffer.writeInt(value.formId());
            ModelSupport.writeString(buffer, value.scene());
        }
    };

    public NativeFormMessage {
        Objects.requireNonNull(scene, "scene");
    }
}
