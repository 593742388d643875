/*
 * Stand-in for Minecraft's FloatTag (plain stand-in of the host, see README): one float value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements Tag {

    public static FloatTag valueOf(final float value) {
        return new FloatTag(value);
    }

    public float floatValue() {
        return value;
    }

    /**
     * Payload size follows; Minecraft counts memory, 12 bytes.
     */
    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public int sizeInBytes() {
        return 4;
    }

    @Override
    public FloatTag copy() {
        return this;
    }
}
