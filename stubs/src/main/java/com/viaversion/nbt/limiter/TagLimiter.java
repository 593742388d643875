/*
 * Stand-in for ViaVersion NBT's TagLimiter (small working replacement, see README): bounds the bytes and the nesting
 * depth an NBT read may take; IllegalArgumentException once either bound is passed.
 */
package com.viaversion.nbt.limiter;

public final class TagLimiter {
    private final int maxBytes;
    private final int maxLevels;
    private int bytes;

    private TagLimiter(final int maxBytes, final int maxLevels) {
        this.maxBytes = maxBytes;
        this.maxLevels = maxLevels;
    }

    /// A limiter of its own for one read: at most maxBytes payload bytes, nested at most maxLevels deep.
    public static TagLimiter create(final int maxBytes, final int maxLevels) {
        if (maxBytes < 0 || maxLevels < 0) {
            throw new IllegalArgumentException("Negative NBT limit");
        }
        return new TagLimiter(maxBytes, maxLevels);
    }

    /// Counts bytes more read.
    public void countBytes(final int count) {
        if (count < 0 || count > maxBytes - bytes) {
            throw new IllegalArgumentException("NBT data exceeds " + maxBytes + " bytes");
        }
        bytes += count;
    }

    /// Checks a tag nested at level (0 for the root).
    public void checkLevel(final int level) {
        if (level > maxLevels) {
            throw new IllegalArgumentException("NBT data nests deeper than " + maxLevels + " levels");
        }
    }

    public int maxBytes() {
        return maxBytes;
    }

    public int maxLevels() {
        return maxLevels;
    }

    public int bytes() {
        return bytes;
    }
}
