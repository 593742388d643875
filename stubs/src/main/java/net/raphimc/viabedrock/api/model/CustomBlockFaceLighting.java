/*
 * Replacement of extended ViaBedrock's CustomBlockFaceLighting, written from the mod's calls: the light and shade of
 * the four corners of a custom block face. Plain computation in the manner of smooth lighting: a face on the block's
 * outer plane (or any face of a solid block) takes its light from the neighbour it faces, another face from its own
 * block; each corner averages the light (unlit samples count as the centre's) and the shade brightness of the centre,
 * its two sides and the diagonal between them (a diagonal hidden behind two solid sides counts as a side). The
 * material's ambient-occlusion intensity scales how much the shade darkens; face dimming multiplies by the face's
 * cardinal shade. Light values are packed as the lightmap reads them (block << 4 | sky << 20).
 */
package net.raphimc.viabedrock.api.model;

public final class CustomBlockFaceLighting {
    /// How close to the block's boundary a face counts as on it.
    private static final float PLANE_EPSILON = 1.0E-4F;

    private CustomBlockFaceLighting() {
    }

    /// Whether a face at that coordinate along the direction's axis lies on the block's outer plane.
    public static boolean outerPlane(final CustomBlockCulling.Direction direction, final float bound) {
        return direction.positive() ? bound >= 1.0F - PLANE_EPSILON : bound <= PLANE_EPSILON;
    }

    /// The packed light with its block light raised to at least the emission (0-15).
    public static int withBlockEmission(final int light, final int emission) {
        final int block = Math.max(light >> 4 & 15, Math.clamp(emission, 0, 15));
        return block << 4 | (light >> 20 & 15) << 20;
    }

    public static Face sample(
            final CustomBlockCulling.Direction direction,
            final boolean outerPlane,
            final boolean solid,
            final int ownLight,
            final CustomBlockLighting material,
            final float faceShade,
            final Sampler sampler
    ) {
        final int axis = direction.axis();
        final int innerAxis = axis == 0 ? 2 : 0;
        final int outerAxis = axis == 1 ? 2 : 1;
        final boolean facing = outerPlane || solid;
        final int[] base = {direction.offset(0) * (facing ? 1 : 0), direction.offset(1) * (facing ? 1 : 0),
                direction.offset(2) * (facing ? 1 : 0)};
        final Sample center = sampler.sample(base[0], base[1], base[2]);
        final int centerLight = facing && !center.solid() ? center.light() : ownLight;
        final float dimming = material.faceDimming() ? faceShade : 1.0F;
        final Corner[] corners = new Corner[4];
        for (int corner = 0; corner < 4; corner++) {
            final boolean innerHigh = (corner & 1) != 0;
            final boolean outerHigh = (corner & 2) != 0;
            if (material.ambientOcclusion() <= 0.0F) {
                corners[corner] = new Corner(centerLight, dimming);
                continue;
            }
            final int[] inner = step(base, innerAxis, innerHigh ? 1 : -1);
            final int[] outer = step(base, outerAxis, outerHigh ? 1 : -1);
            final Sample innerSide = sampler.sample(inner[0], inner[1], inner[2]);
            final Sample outerSide = sampler.sample(outer[0], outer[1], outer[2]);
            final int[] diagonalAt = step(inner, outerAxis, outerHigh ? 1 : -1);
            final Sample diagonal = innerSide.solid() && outerSide.solid()
                    ? innerSide
                    : sampler.sample(diagonalAt[0], diagonalAt[1], diagonalAt[2]);
            final float occlusion = (center.shade() + innerSide.shade() + outerSide.shade() + diagonal.shade()) / 4.0F;
            final float shade = 1.0F - material.ambientOcclusion() * (1.0F - occlusion);
            corners[corner] = new Corner(blend(centerLight, innerSide.light(), outerSide.light(), diagonal.light()), shade * dimming);
        }
        return new Face(corners[0], corners[1], corners[2], corners[3]);
    }

    private static int[] step(final int[] from, final int axis, final int amount) {
        final int[] result = from.clone();
        result[axis] += amount;
        return result;
    }

    // Per-channel average of the four lights, unlit ones counting as the centre's
    private static int blend(final int center, final int first, final int second, final int third) {
        final int[] lights = {center, first == 0 ? center : first, second == 0 ? center : second, third == 0 ? center : third};
        int block = 0;
        int sky = 0;
        for (final int light : lights) {
            block += light & 0xFFFF;
            sky += light >>> 16 & 0xFFFF;
        }
        return (block / 4 & 0xF0) | (sky / 4 & 0xF0) << 16;
    }

    /// Samples a block relative to the face's block (x, y, z in blocks).
    @FunctionalInterface
    public interface Sampler {
        Sample sample(int x, int y, int z);
    }

    /// A sampled block: its packed light, its shade brightness (1 open, lower for blocks that darken corners) and
    /// whether it is a solid full block.
    public record Sample(int light, float shade, boolean solid) {
    }

    public record Corner(int light, float shade) {
    }

    /// The four corners, named by whether they lie on the high side of the inner and the outer axis (for x faces z and
    /// y, for y faces x and z, for z faces x and y).
    public record Face(Corner lowLow, Corner highLow, Corner lowHigh, Corner highHigh) {
        public Corner corner(final boolean innerHigh, final boolean outerHigh) {
            return innerHigh ? outerHigh ? highHigh : highLow : outerHigh ? lowHigh : lowLow;
        }

        /// The shade at a point of the face (block units on the inner and outer axis), between the corners' shades.
        public float shade(final float inner, final float outer) {
            final float u = Math.clamp(inner, 0.0F, 1.0F);
            final float v = Math.clamp(outer, 0.0F, 1.0F);
            final float low = lowLow.shade() + (highLow.shade() - lowLow.shade()) * u;
            final float high = lowHigh.shade() + (highHigh.shade() - lowHigh.shade()) * u;
            return low + (high - low) * v;
        }
    }
}
