/*
 * Stand-in for ViaVersion NBT's DoubleTag (small working replacement, see README): an NBT double.
 */
package com.viaversion.nbt.tag;

public final class DoubleTag extends NumberTag {
    public static final int ID = 6;
    private final double value;

    public DoubleTag(final double value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public Double getValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public DoubleTag copy() {
        return new DoubleTag(value);
    }
}
