/*
 * Stand-in for ViaVersion's VarIntType (small working replacement, see README): the protocol's VarInt, seven bits a
 * byte, lowest first, the top bit set while more bytes follow; at most five bytes.
 */
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public class VarIntType extends Type<Integer> {
    private static final int MAX_BYTES = 5;

    public VarIntType() {
        super(Integer.class);
    }

    public int readPrimitive(final ByteBuf buffer) {
        int value = 0;
        for (int i = 0; i < MAX_BYTES; i++) {
            final byte current = buffer.readByte();
            value |= (current & 0x7F) << (7 * i);
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public void writePrimitive(final ByteBuf buffer, final int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            buffer.writeByte(remaining & 0x7F | 0x80);
            remaining >>>= 7;
        }
        buffer.writeByte(remaining);
    }

    @Override
    public Integer read(final ByteBuf buffer) {
        return readPrimitive(buffer);
    }

    @Override
    public void write(final ByteBuf buffer, final Integer value) {
        writePrimitive(buffer, value);
    }
}
