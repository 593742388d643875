/*
 * Appends BedrockLightmapRenderer.PIPELINE to the list returned by
 * RenderPipelines.requiredPipelines, so the client treats the Bedrock lightmap pipeline as
 * required.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public abstract class MixinBedrockLightmapPipelines {
    /**
     * Adds Bedrock's lightmap pipeline to the client's required pipeline set.
     */
    @ModifyReturnValue(method = "requiredPipelines", at = @At("RETURN"))
    private static List<RenderPipeline> includeNative(List<RenderPipeline> original) {
        // Builds a new ArrayList instead of adding to the returned list, which might not accept
        // changes.
        ArrayList<RenderPipeline> pipelines = new ArrayList<>(original);
        pipelines.add(BedrockLightmapRenderer.PIPELINE);
        return pipelines;
    }
}
