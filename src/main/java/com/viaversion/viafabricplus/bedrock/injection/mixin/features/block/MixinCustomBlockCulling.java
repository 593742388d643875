/*
 * Drops individual block model quads during terrain meshing when their attached Bedrock culling
 * rules say the face is hidden. Each quad is cast to a face interface that carries its rules, and
 * BedrockCustomCulling decides visibility from the level, position and state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomCulling;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class MixinCustomBlockCulling {
    /**
     * Renderer-wide culling switch; when it is off, no quad is dropped here.
     */
    @Shadow
    @Final
    private boolean cull;

    @Inject(
        method = "putQuadWithTint",
        at = @At("HEAD"),
        cancellable = true
    )
    private void nativeTerrainCulling(
        final BlockQuadOutput output,
        final float x,
        final float y,
        final float z,
        final BlockAndTintGetter level,
        final BlockState state,
        final BlockPos pos,
        final BakedQuad quad,
        final CallbackInfo ci
    ) {
        final List<CustomBlockCulling.Rule> rules = ((BedrockBlockFace) quad).viaFabricPlusBedrock$cullingRules();
        // Quads with no rules skip the visibility check and render through the normal path;
        // cancelling at the head means a hidden quad is never emitted to the output.
        if (this.cull && !rules.isEmpty() && !BedrockCustomCulling.visible(level, pos, state, rules)) {
            ci.cancel();
        }
    }
}
