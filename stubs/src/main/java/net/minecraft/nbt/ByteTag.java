/*
 * Stand-in for Minecraft's ByteTag (plain stand-in of the host, see README): one byte; booleans are 1 and 0.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike the game, valueOf builds a new tag on each call instead of handing out cached ones.
 */
public record ByteTag(byte value) implements Tag {

    public static ByteTag valueOf(final byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(final boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public byte byteValue() {
        return value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public int sizeInBytes() {
        return 1;
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
