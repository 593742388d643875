/*
 * Stand-in for ViaVersion NBT's Tag (small working replacement, see README): one NBT value with its binary type id.
 */
package com.viaversion.nbt.tag;

public abstract class Tag {
    /// The NBT type id (1 byte ... 12 long array).
    public abstract int getTagId();

    public abstract Object getValue();

    /// A deep copy.
    public abstract Tag copy();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getValue() + ")";
    }
}
