/*
 * Stand-in for ViaVersion NBT's ByteTag (small working replacement, see README): an NBT byte.
 */
package com.viaversion.nbt.tag;

public final class ByteTag extends NumberTag {
    public static final int ID = 1;
    private final byte value;

    public ByteTag(final byte value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public Byte getValue() {
        return value;
    }

    public byte byteValue() {
        return value;
    }

    @Override
    public ByteTag copy() {
        return new ByteTag(value);
    }
}
