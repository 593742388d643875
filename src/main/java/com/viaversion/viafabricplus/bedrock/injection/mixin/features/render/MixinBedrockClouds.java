/*
 * Routes each cloud pipeline the cloud renderer reads through BedrockCloudPipelines.select,
 * together with whether Bedrock cloud fog is active. These are the plain cloud pipeline and the
 * three order-independent transparency pipelines.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockCloudFog;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockCloudPipelines;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Clouds are drawn with the Bedrock cloud pipelines where Bedrock's cloud fog applies.
@Mixin(CloudRenderer.class)
public abstract class MixinBedrockClouds {

    /**
     * All four targets share this handler, and the fog check is repeated at each of them.
     */
    @ModifyExpressionValue(method = "render", at = {
            @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/RenderPipelines;CLOUDS:Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"),
            @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/oit/OitPipelineSet;depthBoundsPipeline()Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"),
            @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/oit/OitPipelineSet;transmittancePipeline()Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;"),
            @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/oit/OitPipelineSet;accumulatePipeline()Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;")})
    private RenderPipeline bedrockClouds(final RenderPipeline pipeline) {
        // The choice is made at every pipeline read during render, so a change in fog takes effect
        // on the next cloud render with no reload.
        return BedrockCloudPipelines.select(pipeline, BedrockCloudFog.active(Minecraft.getInstance()));
    }
}
