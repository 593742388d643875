/*
 * Stand-in for Minecraft's Std140SizeCalculator (plain stand-in of the host, see README): adds up the size of a
 * uniform block laid out by the std140 rules (each member aligned to its own base alignment).
 */
package com.mojang.blaze3d.buffers;

public final class Std140SizeCalculator {
    private int size;

    /// A four-component vector: 16 bytes, 16-byte aligned.
    public Std140SizeCalculator putVec4() {
        size = align(size, 16) + 16;
        return this;
    }

    /// The block's size so far.
    public int get() {
        return size;
    }

    static int align(final int offset, final int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }
}
