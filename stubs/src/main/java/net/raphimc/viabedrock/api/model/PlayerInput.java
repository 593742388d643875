/*
 * Replacement of extended ViaBedrock's PlayerInput, written from the mod's calls: the raw movement keys the client
 * holds as bit flags (1 forward, 2 backward, 4 left, 8 right, 16 jump, 32 sneak, 64 sprint), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record PlayerInput(int flags) {
    public static final Type<PlayerInput> TYPE = new Type<>(PlayerInput.class) {
        @Override
        public PlayerInput read(final ByteBuf buffer) {
            return new PlayerInput(buffer.readInt());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInput value) {
            buffer.writeInt(value.flags());
        }
    };
}
