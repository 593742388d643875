/*
 * Stand-in for ViaVersion NBT's IntArrayTag (small working replacement, see README): an NBT array of ints.
 */
package com.viaversion.nbt.tag;

import java.util.Arrays;

/**
 * Copies the array when built and again in getValue, unlike ViaVersion NBT, which keeps and hands
 * back the caller's array.
 */
public final class IntArrayTag extends Tag {
    public static final int ID = 11;
    private final int[] value;

    public IntArrayTag(final int[] value) {
        this.value = value.clone();
    }

    @Override
    public int getTagId() {
        return ID;
    }

    /// A copy of the values.
    @Override
    public int[] getValue() {
        return value.clone();
    }

    public int length() {
        return value.length;
    }

    public int get(final int index) {
        return value[index];
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(value);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final IntArrayTag tag && Arrays.equals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "IntArrayTag(" + Arrays.toString(value) + ")";
    }
}
