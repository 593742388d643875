/*
 * Stand-in for ViaVersion NBT's ByteArrayTag (small working replacement, see README): an NBT array of bytes.
 */
package com.viaversion.nbt.tag;

import java.util.Arrays;

public final class ByteArrayTag extends Tag {
    public static final int ID = 7;
    private final byte[] value;

    public ByteArrayTag(final byte[] value) {
        this.value = value.clone();
    }

    @Override
    public int getTagId() {
        return ID;
    }

    /// A copy of the values.
    @Override
    public byte[] getValue() {
        return value.clone();
    }

    public int length() {
        return value.length;
    }

    public byte get(final int index) {
        return value[index];
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(value);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ByteArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "ByteArrayTag(" + Arrays.toString(value) + ")";
    }
}
