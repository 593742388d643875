/*
 * Stand-in for ViaVersion NBT's LongArrayTag (small working replacement, see README): an NBT array of longs.
 */
package com.viaversion.nbt.tag;

import java.util.Arrays;

/**
 * Copies the array when built and again in getValue, unlike ViaVersion NBT, which keeps and hands
 * back the caller's array.
 */
public final class LongArrayTag extends Tag {
    public static final int ID = 12;
    private final long[] value;

    public LongArrayTag(final long[] value) {
        this.value = value.clone();
    }

    @Override
    public int getTagId() {
        return ID;
    }

    /// A copy of the values.
    @Override
    public long[] getValue() {
        return value.clone();
    }

    public int length() {
        return value.length;
    }

    public long get(final int index) {
        return value[index];
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(value);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final LongArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "LongArrayTag(" + Arrays.toString(value) + ")";
    }
}
