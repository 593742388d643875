/*
 * Stand-in for Minecraft's Std140Builder (plain stand-in of the host, see README): writes uniform values into a byte
 * buffer by the std140 layout rules, starting at the buffer's position, in the buffer's byte order.
 */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(final ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(final ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    /// One float: 4 bytes, 4-byte aligned.
    public Std140Builder putFloat(final float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }

    private void align(final int alignment) {
        final int offset = buffer.position() - start;
        buffer.position(start + Std140SizeCalculator.align(offset, alignment));
    }
}
