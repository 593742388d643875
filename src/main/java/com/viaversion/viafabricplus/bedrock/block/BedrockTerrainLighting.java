/*
 * prepare takes a face's four vertex positions and finds their extent on the two in-plane axes and
 * their outermost coordinate along the face normal. It asks CustomBlockFaceLighting.sample for a
 * face lighting result, feeding it light, shade and opacity from the level through a callback. It
 * then gives each vertex the light and clamped shade of the corner it lies nearest. nativeLight
 * packs block and sky light and merges in the state's own emission.
 */
package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockFaceLighting;
import net.raphimc.viabedrock.api.model.CustomBlockLighting;

/// Converts ViaBedrock's neighbor-aware custom-block shading into Java's four
/// face corners, sourcing light and opacity from the Java level.
public final class BedrockTerrainLighting {
    private BedrockTerrainLighting() {
    }

    public static void prepare(
        final BlockAndTintGetter level,
        final BlockState state,
        final BlockPos pos,
        final CustomBlockLighting material,
        final Direction faceDirection,
        final Direction shadeDirection,
        final Positions positions,
        final Corners output
    ) {
        // Indexed by ordinal, so both direction enums must list their constants in the same order.
        final CustomBlockCulling.Direction direction = CustomBlockCulling.Direction.values()[faceDirection.ordinal()];
        // In-plane axes per normal axis: X gives inner Z and outer Y, Y gives inner X and outer Z,
        // Z gives inner X and outer Y.
        final int innerAxis = direction.axis() == 0 ? 2 : 0;
        final int outerAxis = direction.axis() == 1 ? 2 : 1;
        float minInner = Float.POSITIVE_INFINITY;
        float maxInner = Float.NEGATIVE_INFINITY;
        float minOuter = Float.POSITIVE_INFINITY;
        float maxOuter = Float.NEGATIVE_INFINITY;
        // Tracks the face's outermost coordinate along the normal: the maximum for positive
        // directions and the minimum for negative ones.
        float bound = direction.positive() ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
        for (int i = 0; i < 4; ++i) {
            minInner = Math.min(minInner, positions.coordinate(i, innerAxis));
            maxInner = Math.max(maxInner, positions.coordinate(i, innerAxis));
            minOuter = Math.min(minOuter, positions.coordinate(i, outerAxis));
            maxOuter = Math.max(maxOuter, positions.coordinate(i, outerAxis));
            bound = direction.positive()
                ? Math.max(bound, positions.coordinate(i, direction.axis()))
                : Math.min(bound, positions.coordinate(i, direction.axis()));
        }

        // One mutable position serves every sample callback, and each call overwrites it.
        final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        final CustomBlockFaceLighting.Face face = CustomBlockFaceLighting.sample(
            direction,
            CustomBlockFaceLighting.outerPlane(direction, bound),
            state.isSolidRender(),
            nativeLight(level, state, pos),
            material,
            level.cardinalLighting().byFace(shadeDirection == null ? faceDirection : shadeDirection),
            (x, y, z) -> {
                // Sample offsets are relative to the block being lit.
                samplePos.setWithOffset(pos, x, y, z);
                final BlockState sample = level.getBlockState(samplePos);
                return new CustomBlockFaceLighting.Sample(
                    nativeLight(level, sample, samplePos),
                    sample.getShadeBrightness(level, samplePos),
                    sample.isSolidRender()
                );
            }
        );

        // Midpoints split the face into quadrants. On an inner span of 0 to 1 the midpoint is 0.5,
        // so a vertex at 1 takes the high corner and a vertex at 0 or exactly 0.5 takes the low
        // one.
        final float middleInner = (minInner + maxInner) * 0.5F;
        final float middleOuter = (minOuter + maxOuter) * 0.5F;
        for (int i = 0; i < 4; ++i) {
            final float inner = positions.coordinate(i, innerAxis);
            final float outer = positions.coordinate(i, outerAxis);
            // The shade is clamped into 0 to 1 before it reaches output, while light is passed
            // through as the corner gives it.
            output.corner(i, face.corner(inner > middleInner, outer > middleOuter).light(), Math.clamp(face.shade(inner, outer), 0.0F, 1.0F));
        }
    }

    private static int nativeLight(final BlockAndTintGetter level, final BlockState state, final BlockPos pos) {
        // Packs the level's block and sky brightness at pos, then lets withBlockEmission account
        // for the state's light emission.
        return CustomBlockFaceLighting.withBlockEmission(
            LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos)),
            state.getLightEmission()
        );
    }

    @FunctionalInterface
    public interface Positions {
        /**
         * Axis indices follow direction.axis(), with 0 for X, 1 for Y and 2 for Z; vertex runs
         * from 0 to 3.
         */
        float coordinate(int vertex, int axis);
    }

    @FunctionalInterface
    public interface Corners {
        /**
         * Called once per vertex with its packed light and its shade as tint.
         */
        void corner(int vertex, int light, float tint);
    }
}
