/*
 * Stand-in for Minecraft's LongTag (plain stand-in of the host, see README): one long value.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements Tag {

    public static LongTag valueOf(final long value) {
        return new LongTag(value);
    }

    public long longValue() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeLong(value);
    }

    /**
     * Payload size; Minecraft counts memory here, 16 bytes.
     */
    @Override
    public int sizeInBytes() {
        return 8;
    }

    @Override
    public LongTag copy() {
        return this;
    }
}
