/*
 * Stand-in for ViaVersion NBT's NumberTag (small working replacement, see README): a numeric NBT value read as any
 * Java number type (narrowing as Java casts do).
 */
package com.viaversion.nbt.tag;

public abstract class NumberTag extends Tag {
    @Override
    public abstract Number getValue();

    public byte asByte() {
        return getValue().byteValue();
    }

    public short asShort() {
        return getValue().shortValue();
    }

    public int asInt() {
        return getValue().intValue();
    }

    public long asLong() {
        return getValue().longValue();
    }

    public float asFloat() {
        return getValue().floatValue();
    }

    public double asDouble() {
        return getValue().doubleValue();
    }

    public boolean asBoolean() {
        return asByte() != 0;
    }

    @Override
    public boolean equals(final Object other) {
        return other != null && other.getClass() == getClass() && ((NumberTag) other).getValue().equals(getValue());
    }

    @Override
    public int hashCode() {
        return getValue().hashCode() * 31 + getTagId();
    }
}
