/*
 * Stand-in for ViaVersion's BooleanType (small working replacement, see README): a boolean as one byte, 1 for true and
 * 0 for false; any other byte reads as true.
 */
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public class BooleanType extends Type<Boolean> {

    public BooleanType() {
        super(Boolean.class);
    }

    @Override
    public Boolean read(final ByteBuf buffer) {
        return buffer.readByte() != 0;
    }

    @Override
    public void write(final ByteBuf buffer, final Boolean value) {
        buffer.writeByte(value ? 1 : 0);
    }
}
