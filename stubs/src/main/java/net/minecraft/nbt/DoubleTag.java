/*
 * Stand-in for Minecraft's DoubleTag (plain stand-in of the host, see README): one double value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements Tag {

    public static DoubleTag valueOf(final double value) {
        return new DoubleTag(value);
    }

    public double doubleValue() {
        return value;
    }

    /**
     * Payload size; Minecraft counts memory here, 16 bytes.
     */
    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public int sizeInBytes() {
        return 8;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }
}
