/*
 * Stand-in for ViaVersion NBT's NBTIO (small working replacement, see README): reads one tag in the binary NBT format
 * (type id byte, the name as a modified-UTF-8 string with an unsigned short length when named, then the payload;
 * big-endian numbers), within a TagLimiter's bounds.
 */
package com.viaversion.nbt.io;

import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.DoubleTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongArrayTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public final class NBTIO {
    private NBTIO() {
    }

    /// Reads a tag of the expected class; IOException on malformed data or another root type, IllegalArgumentException
    /// once the limiter's bounds are passed.
    public static <T extends Tag> T readTag(final DataInput in, final TagLimiter limiter, final boolean named,
                                            final Class<T> expected) throws IOException {
        final int id = in.readUnsignedByte();
        limiter.countBytes(1);
        if (id == 0) {
            throw new IOException("NBT data holds no root tag");
        }
        if (named) {
            readString(in, limiter);
        }
        final Tag tag = readPayload(in, id, limiter, 0);
        if (!expected.isInstance(tag)) {
            throw new IOException("Expected " + expected.getSimpleName() + " but read " + tag.getClass().getSimpleName());
        }
        return expected.cast(tag);
    }

    private static Tag readPayload(final DataInput in, final int id, final TagLimiter limiter, final int level) throws IOException {
        limiter.checkLevel(level);
        return switch (id) {
            case ByteTag.ID -> {
                limiter.countBytes(1);
                yield new ByteTag(in.readByte());
            }
            case ShortTag.ID -> {
                limiter.countBytes(2);
                yield new ShortTag(in.readShort());
            }
            case IntTag.ID -> {
                limiter.countBytes(4);
                yield new IntTag(in.readInt());
            }
            case LongTag.ID -> {
                limiter.countBytes(8);
                yield new LongTag(in.readLong());
            }
            case FloatTag.ID -> {
                limiter.countBytes(4);
                yield new FloatTag(in.readFloat());
            }
            case DoubleTag.ID -> {
                limiter.countBytes(8);
                yield new DoubleTag(in.readDouble());
            }
            case ByteArrayTag.ID -> {
                final byte[] values = new byte[length(in, limiter, 1)];
                in.readFully(values);
                yield new ByteArrayTag(values);
            }
            case StringTag.ID -> new StringTag(readString(in, limiter));
            case ListTag.ID -> {
                limiter.countBytes(1);
                final int elementType = in.readUnsignedByte();
                final int size = length(in, limiter, 0);
                if (elementType > 12 || elementType == 0 && size > 0) {
                    throw new IOException("Invalid NBT list element type " + elementType);
                }
                final ListTag<Tag> list = new ListTag<>(elementType);
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(in, elementType, limiter, level + 1));
                }
                yield list;
            }
            case CompoundTag.ID -> {
                final CompoundTag compound = new CompoundTag();
                while (true) {
                    limiter.countBytes(1);
                    final int entryType = in.readUnsignedByte();
                    if (entryType == 0) {
                        break;
                    }
                    final String name = readString(in, limiter);
                    compound.put(name, readPayload(in, entryType, limiter, level + 1));
                }
                yield compound;
            }
            case IntArrayTag.ID -> {
                final int[] values = new int[length(in, limiter, 4)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                yield new IntArrayTag(values);
            }
            case LongArrayTag.ID -> {
                final long[] values = new long[length(in, limiter, 8)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readLong();
                }
                yield new LongArrayTag(values);
            }
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }

    /// Reads an int length and counts it with elementBytes bytes per element.
    private static int length(final DataInput in, final TagLimiter limiter, final int elementBytes) throws IOException {
        limiter.countBytes(4);
        final int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        limiter.countBytes((int) Math.min(Integer.MAX_VALUE, (long) length * elementBytes));
        return length;
    }

    private static String readString(final DataInput in, final TagLimiter limiter) throws IOException {
        final int length = in.readUnsignedShort();
        limiter.countBytes(2 + length);
        final byte[] encoded = new byte[2 + length];
        encoded[0] = (byte) (length >>> 8);
        encoded[1] = (byte) length;
        in.readFully(encoded, 2, length);
        return new DataInputStream(new ByteArrayInputStream(encoded)).readUTF();
    }
}
