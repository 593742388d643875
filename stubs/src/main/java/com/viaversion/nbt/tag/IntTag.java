/*
 * Stand-in for ViaVersion NBT's IntTag (small working replacement, see README): an NBT int.
 */
package com.viaversion.nbt.tag;

public final class IntTag extends NumberTag {
    public static final int ID = 3;
    private final int value;

    public IntTag(final int value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public IntTag copy() {
        return new IntTag(value);
    }
}
