/*
 * Replacement of extended ViaBedrock's NativeNpcDialogueMessage, written from the mod's calls: an NPC dialogue (or
 * NPC editor) to show natively: the identifier the client answers with and the scene document as a JSON string, or
 * no scene (null) to close the open dialogue of that identifier; with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeNpcDialogueMessage(String responseIdentifier, String scene) {
    public static final Type<NativeNpcDialogueMessage> TYPE = new Type<>(NativeNpcDialogueMessage.class) {
        @Override
        public NativeNpcDialogueMessage read(final ByteBuf buffer) {
            return new NativeNpcDialogueMessage(ModelSupport.readString(buffer),
                    ModelSupport.readNullable(buffer, ModelSupport::readString));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeNpcDialogueMessage value) {
            ModelSupport.writeString(buffer, value.responseIdentifier());
            ModelSupport.writeNullable(buffer, value.scene(), ModelSupport::writeString);
        }
    };

    public NativeNpcDialogueMessage {
        Objects.requireNonNull(responseIdentifier, "responseIdentifier");
    }
}
