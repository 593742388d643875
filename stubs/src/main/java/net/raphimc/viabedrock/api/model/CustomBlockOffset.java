/*
 * Replacement of extended ViaBedrock's CustomBlockOffset, written from the mod's calls: a block's random offset range
 * and step count per axis and the offset they give at a block position (one of the axis's evenly spaced steps from min
 * to max, picked from a hash of the position). An axis whose min equals its max has a single step.
 */
package net.raphimc.viabedrock.api.model;

public record CustomBlockOffset(Axis x, Axis y, Axis z) {
    public static final Axis ZERO = new Axis(0.0F, 0.0F, 1);
    public static final CustomBlockOffset NONE = new CustomBlockOffset(ZERO, ZERO, ZERO);

    public Offset at(final int blockX, final int blockY, final int blockZ) {
        long seed = (long) blockX * 3129871L ^ (long) blockZ * 116129781L ^ (long) blockY;
        seed = seed * seed * 42317861L + seed * 11L;
        return new Offset(pick(x, seed >> 16), pick(y, seed >> 20), pick(z, seed >> 24));
    }

    private static float pick(final Axis axis, final long bits) {
        if (axis.steps() <= 1) {
            return axis.min();
        }
        return axis.min() + Math.floorMod(bits, axis.steps()) / (float) (axis.steps() - 1) * (axis.max() - axis.min());
    }

    /// The offset range of one axis and how many evenly spaced values it has.
    public record Axis(float min, float max, int steps) {
        public Axis {
            if (steps < 1) {
                throw new IllegalArgumentException("An offset axis needs at least one step");
            }
            if (min == max) {
                steps = 1;
            }
        }
    }

    public record Offset(float x, float y, float z) {
    }
}
