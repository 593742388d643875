/*
 * Stand-in for Minecraft's ModelBlockRenderer (plain stand-in of the host, see README): puts a block model's quads into
 * an output, each lit (ambient occlusion or flat) and tinted; with culling on, a face against a neighbour that hides
 * it (a solid block on that side) is left out.
 */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;
    private final BlockModelLighter lighter = new BlockModelLighter();

    public ModelBlockRenderer(final boolean ambientOcclusion, final boolean cull, final BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    /// Puts the quads of the block at the position, at the offset (x, y, z).
    public void tesselateBlock(final BlockQuadOutput output, final float x, final float y, final float z,
                               final BlockAndTintGetter level, final BlockPos pos, final BlockState state,
                               final List<BakedQuad> quads) {
        for (final BakedQuad quad : quads) {
            // With culling on, every quad is tested against the block its face points to, unlike
            // Minecraft, which culls only quads with a cull face and asks Block.shouldRenderFace.
            if (cull && level.getBlockState(pos.relative(quad.direction())).isSolidRender()) {
                continue;
            }
            putQuadWithTint(output, x, y, z, level, state, pos, quad);
        }
    }

    private void putQuadWithTint(final BlockQuadOutput output, final float x, final float y, final float z,
                                 final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final BakedQuad quad) {
        final QuadInstance instance = new QuadInstance();
        if (ambientOcclusion) {
            lighter.prepareQuadAmbientOcclusion(level, state, pos, quad, instance);
        } else {
            lighter.prepareQuadFlat(level, state, pos, LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos),
                    level.getBrightness(LightLayer.SKY, pos)), quad, instance);
        }
        final int tintIndex = quad.materialInfo().tintIndex();
        final List<BlockTintSource> tints = blockColors.getTintSources(state);
        if (tintIndex >= 0 && tintIndex < tints.size()) {
            final int tint = tints.get(tintIndex).color(state, level, pos);
            for (int vertex = 0; vertex < 4; vertex++) {
                instance.setColor(vertex, multiply(instance.getColor(vertex), tint));
            }
        }
        output.put(x, y, z, quad, instance);
    }

    private static int multiply(final int first, final int second) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final int channel = (first >>> shift & 0xFF) * (second >>> shift & 0xFF) / 255;
            result |= channel << shift;
        }
        return result;
    }
}
