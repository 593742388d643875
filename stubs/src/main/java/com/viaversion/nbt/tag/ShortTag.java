/*
 * Stand-in for ViaVersion NBT's ShortTag (small working replacement, see README): an NBT short.
 */
package com.viaversion.nbt.tag;

public final class ShortTag extends NumberTag {
    public static final int ID = 2;
    private final short value;

    public ShortTag(final short value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public Short getValue() {
        return value;
    }

    public short shortValue() {
        return value;
    }

    @Override
    public ShortTag copy() {
        return new ShortTag(value);
    }
}
