/*
 * Replaces vertex lighting on both the ambient occlusion path and the flat path for quads of
 * custom blocks that carry a Bedrock lighting material. Each injector looks up the material, hands
 * the face to BedrockTerrainLighting and cancels the vanilla preparation; without a material the
 * vanilla code runs unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;
import com.viaversion.viafabricplus.bedrock.block.BedrockTerrainLighting;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.state.BlockState;
import net.raphimc.viabedrock.api.model.CustomBlockLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockModelLighter.class)
public abstract class MixinCustomBlockLighting {
    @Inject(
        method = "prepareQuadAmbientOcclusion",
        at = @At("HEAD"),
        cancellable = true
    )
    private void nativeAmbientCorners(
        final BlockAndTintGetter level,
        final BlockState state,
        final BlockPos pos,
        final BakedQuad quad,
        final QuadInstance instance,
        final CallbackInfo ci
    ) {
        final CustomBlockLighting material = lighting(state, quad);
        if (material == null) return;
        prepareNativeFace(level, state, pos, quad, instance, material);
        ci.cancel();
    }

    /**
     * The flat path receives a precomputed lightCoords value, but it is not used once a material
     * is found; light then comes from BedrockTerrainLighting, just as on the occlusion path.
     */
    @Inject(
        method = "prepareQuadFlat",
        at = @At("HEAD"),
        cancellable = true
    )
    private void nativeFlatCorners(
        final BlockAndTintGetter level,
        final BlockState state,
        final BlockPos pos,
        final int lightCoords,
        final BakedQuad quad,
        final QuadInstance instance,
        final CallbackInfo ci
    ) {
        final CustomBlockLighting material = lighting(state, quad);
        if (material == null) return;
        prepareNativeFace(level, state, pos, quad, instance, material);
        ci.cancel();
    }

    /**
     * Gives BedrockTerrainLighting the face direction, the quad's shade direction override and a
     * reader for vertex coordinates by axis. The callback writes each vertex's packed light, plus
     * a gray color built from its shade value, into the quad instance.
     */
    @Unique
    private static void prepareNativeFace(
        final BlockAndTintGetter level,
        final BlockState state,
        final BlockPos pos,
        final BakedQuad quad,
        final QuadInstance instance,
        final CustomBlockLighting material
    ) {
        BedrockTerrainLighting.prepare(
            level,
            state,
            pos,
            material,
            quad.direction(),
            quad.materialInfo().shadeDirectionOverride(),
            (vertex, axis) -> quad.position(vertex).get(axis),
            (vertex, light, shade) -> {
                instance.setLightCoords(vertex, light);
                instance.setColor(vertex, ARGB.gray(shade));
            }
        );
    }

    /**
     * Returns null for states that have no current custom block mapping, before the quad's
     * material is read. A quad that carries a material on an unmapped state therefore still takes
     * the vanilla path.
     */
    @Unique
    private static CustomBlockLighting lighting(final BlockState state, final BakedQuad quad) {
        return BedrockCustomBlocks.current(state) == null ? null : ((BedrockBlockFace) quad).viaFabricPlusBedrock$lighting();
    }
}
