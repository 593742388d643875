/*
 * Replacement of extended ViaBedrock's CustomBlockOffset, written from the mod's calls: a block's random offset ranges
 * per axis and the offset they give at a block position (16 steps, picked from a hash of the position).
 */
package net.raphimc.viabedrock.api.model;

public record CustomBlockOffset(Range x, Range y, Range z) {
    public static final CustomBlockOffset NONE = new CustomBlockOffset(new Range(0.0F, 0.0F), new Range(0.0F, 0.0F), new Range(0.0F, 0.0F));

    public Offset at(final int blockX, final int blockY, final int blockZ) {
        long seed = (long) blockX * 3129871L ^ (long) blockZ * 116129781L ^ (long) blockY;
        seed = seed * seed * 42317861L + seed * 11L;
        return new Offset(pick(x, seed >> 16), pick(y, seed >> 20), pick(z, seed >> 24));
    }

    private static float pick(final Range range, final long bits) {
        return range.min() + (bits & 15L) / 15.0F * (range.max() - range.min());
    }

    public record Range(float min, float max) {
    }

    public record Offset(float x, float y, float z) {
    }
}
