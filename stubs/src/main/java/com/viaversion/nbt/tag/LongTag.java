/*
 * Stand-in for ViaVersion NBT's LongTag (small working replacement, see README): an NBT long.
 */
package com.viaversion.nbt.tag;

public final class LongTag extends NumberTag {
    public static final int ID = 4;
    private final long value;

    public LongTag(final long value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public Long getValue() {
        return value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public LongTag copy() {
        return new LongTag(value);
    }
}
