/*
 * Stand-in for ViaVersion NBT's StringTag (small working replacement, see README): an NBT string.
 */
package com.viaversion.nbt.tag;

import java.util.Objects;

/**
 * copy hands back this same tag, where ViaVersion NBT's copy builds a new one.
 */
public final class StringTag extends Tag {
    public static final int ID = 8;
    private final String value;

    public StringTag(final String value) {
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final StringTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
