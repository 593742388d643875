/*
 * Stand-in for Minecraft's IntTag (plain stand-in of the host, see README): one int value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One int value as NBT, written as a four-byte big-endian payload.
 */
public record IntTag(int value) implements Tag {

    public static IntTag valueOf(final int value) {
        return new IntTag(value);
    }

    public int intValue() {
        return value;
    }

    public byte byteValue() {
        return (byte) value;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public int sizeInBytes() {
        return 4;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
