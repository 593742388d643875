/*
 * Replacement of extended ViaBedrock's Fnv1, written from the mod's calls: the 64-bit FNV-1 hash (multiply, then
 * xor each byte) that Bedrock uses for hashed names.
 */
package net.raphimc.viabedrock.api.util;

public final class Fnv1 {
    private static final long OFFSET_BASIS_64 = 0xcbf29ce484222325L;
    private static final long PRIME_64 = 0x100000001b3L;

    private Fnv1() {
    }

    public static long fnv1_64(final byte[] bytes) {
        long hash = OFFSET_BASIS_64;
        for (final byte value : bytes) {
            hash *= PRIME_64;
            hash ^= value & 0xFF;
        }
        return hash;
    }
}
