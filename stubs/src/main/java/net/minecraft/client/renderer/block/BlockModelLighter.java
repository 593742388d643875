/*
 * Stand-in for Minecraft's BlockModelLighter (plain stand-in of the host, see README): lights a quad's four corners.
 * Flat: every corner gets the block's light, grey by its face's shade. Ambient occlusion: every corner gets the light
 * of the cell the face looks into, grey by the face's shade times that cell's shade brightness.
 */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelLighter {
    public void prepareQuadAmbientOcclusion(final BlockAndTintGetter level, final BlockState state, final BlockPos pos,
                                            final BakedQuad quad, final QuadInstance instance) {
        // One cell lights all four corners, unlike Minecraft, which blends the neighbouring cells
        // for each corner.
        final BlockPos facing = pos.relative(quad.direction());
        final int light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, facing), level.getBrightness(LightLayer.SKY, facing));
        final float shade = shade(level, quad) * level.getBlockState(facing).getShadeBrightness(level, facing);
        for (int vertex = 0; vertex < 4; vertex++) {
            instance.setLightCoords(vertex, light);
            instance.setColor(vertex, ARGB.gray(shade));
        }
    }

    public void prepareQuadFlat(final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final int lightCoords,
                                final BakedQuad quad, final QuadInstance instance) {
        final float shade = shade(level, quad);
        for (int vertex = 0; vertex < 4; vertex++) {
            instance.setLightCoords(vertex, lightCoords);
            instance.setColor(vertex, ARGB.gray(shade));
        }
    }

    private static float shade(final BlockAndTintGetter level, final BakedQuad quad) {
        final var override = quad.materialInfo().shadeDirectionOverride();
        return quad.materialInfo().shade() ? level.cardinalLighting().byFace(override == null ? quad.direction() : override) : 1.0F;
    }
}
