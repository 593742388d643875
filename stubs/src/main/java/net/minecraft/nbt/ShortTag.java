/*
 * Stand-in for Minecraft's ShortTag (plain stand-in of the host, see README): one short value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements Tag {

    public static ShortTag valueOf(final short value) {
        return new ShortTag(value);
    }

    public short shortValue() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeShort(value);
    }

    /**
     * Payload size; Minecraft counts memory here, 10 bytes.
     */
    @Override
    public int sizeInBytes() {
        return 2;
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}
