/*
 * Stand-in for ViaVersion's Type (small working replacement, see README): a codec that reads and writes one value
 * on a netty buffer.
 */
package com.viaversion.viaversion.api.type;

import io.netty.buffer.ByteBuf;

public abstract class Type<T> {
    private final Class<? super T> outputClass;

    protected Type(final Class<? super T> outputClass) {
        this.outputClass = outputClass;
    }

    public Class<? super T> getOutputClass() {
        return outputClass;
    }

    public abstract T read(ByteBuf buffer);

    public abstract void write(ByteBuf buffer, T value);
}
