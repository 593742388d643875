/*
 * Stand-in for Minecraft's FriendlyByteBuf (plain stand-in of the host, see README): a netty buffer wrapped with the
 * protocol's VarInt reads and writes; without a buffer given it grows a fresh heap buffer.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.WrappedByteBuf;

public class FriendlyByteBuf extends WrappedByteBuf {
    private static final int MAX_VAR_INT_BYTES = 5;

    public FriendlyByteBuf(final ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf() {
        this(Unpooled.buffer());
    }

    /// Reads a VarInt: seven bits a byte, lowest first, the top bit set while more bytes follow; at most five bytes.
    public int readVarInt() {
        int value = 0;
        for (int i = 0; i < MAX_VAR_INT_BYTES; i++) {
            final byte current = readByte();
            value |= (current & 0x7F) << (7 * i);
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public FriendlyByteBuf writeVarInt(final int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            writeByte(remaining & 0x7F | 0x80);
            remaining >>>= 7;
        }
        writeByte(remaining);
        return this;
    }
}
