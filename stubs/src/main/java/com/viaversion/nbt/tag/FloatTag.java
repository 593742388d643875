/*
 * Stand-in for ViaVersion NBT's FloatTag (small working replacement, see README): an NBT float.
 */
package com.viaversion.nbt.tag;

public final class FloatTag extends NumberTag {
    public static final int ID = 5;
    private final float value;

    public FloatTag(final float value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public Float getValue() {
        return value;
    }

    public float floatValue() {
        return value;
    }

    @Override
    public FloatTag copy() {
        return new FloatTag(value);
    }
}
