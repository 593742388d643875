/*
 * Stand-in for Minecraft's StringTag (plain stand-in of the host, see README): a string, written in modified UTF-8.
 */
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One string as NBT; sizeInBytes encodes it in modified UTF-8, throwing unchecked past the
 * 65535-byte limit.
 */
public record StringTag(String value) implements Tag {

    public static StringTag valueOf(final String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    @Override
    public int sizeInBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(value);
        } catch (final IOException tooLong) {
            throw new UncheckedIOException(tooLong);
        }
        return bytes.size();
    }

    @Override
    public StringTag copy() {
        return this;
    }
}
