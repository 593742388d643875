/*
 * Replacement of extended ViaBedrock's CartographyState, written from the mod's calls: what the Bedrock server shows in
 * an open cartography table (its window id, the preview image the inputs make, the output map's name and how many
 * of the client's renames the server has taken), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record CartographyState(int windowId, String preview, String name, int acknowledgedRenames) {
    public static final Type<CartographyState> TYPE = new Type<>(CartographyState.class) {
        @Override
        public CartographyState read(final ByteBuf buffer) {
            return new CartographyState(buffer.readInt(), ModelSupport.readString(buffer), ModelSupport.readString(buffer),
                    buffer.readInt());
        }

        @Override
        public void write(final ByteBuf buffer, final CartographyState value) {
            buffer.writeInt(value.windowId());
            ModelSupport.writeString(buffer, value.preview());
            ModelSupport.writeString(buffer, value.name());
            buffer.writeInt(value.acknowledgedRenames());
        }
    };
}
