/*
 * Stand-in for Minecraft's GpuBufferSlice (plain stand-in of the host, see README): a range of a GPU buffer; the
 * host keeps the range's bytes in memory, and mapping it hands out a view of them.
 */
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GpuBufferSlice {
    private final ByteBuffer bytes;

    public GpuBufferSlice(final int length) {
        this.bytes = ByteBuffer.allocate(length).order(ByteOrder.nativeOrder());
    }

    public int length() {
        return bytes.capacity();
    }

    /// A view of the bytes for reading and/or writing; writes land in the slice.
    public MappedView map(final boolean read, final boolean write) {
        if (!read && !write) {
            throw new IllegalArgumentException("A mapping must read or write");
        }
        final ByteBuffer view = bytes.duplicate().order(bytes.order()).clear();
        return new MappedView(write ? view : view.asReadOnlyBuffer().order(bytes.order()));
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
