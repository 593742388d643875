/*
 * Stand-in for Minecraft's Tag (plain stand-in of the host, see README): a value of named binary tag data, written in
 * the Java edition's NBT format (big-endian payload after its one-byte type id).
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/**
 * Minecraft also has byte, int and long array tags, ids 7, 11 and 12.
 */
public sealed interface Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag, StringTag, ListTag, CompoundTag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    /// Writes the payload (without the type id).
    void write(DataOutput output) throws IOException;

    /// The size of the payload as written, in bytes.
    int sizeInBytes();

    Tag copy();

    /// The string of a string tag; empty for any other tag.
    default Optional<String> asString() {
        return this instanceof StringTag string ? Optional.of(string.value()) : Optional.empty();
    }
}
