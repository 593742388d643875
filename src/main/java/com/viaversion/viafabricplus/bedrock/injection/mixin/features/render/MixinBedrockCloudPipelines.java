/*
 * Appends BedrockCloudPipelines.PIPELINES to the list returned by
 * RenderPipelines.requiredPipelines.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockCloudPipelines;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public abstract class MixinBedrockCloudPipelines {

    @ModifyReturnValue(method = "requiredPipelines", at = @At("RETURN"))
    private static List<RenderPipeline> includeNativeClouds(final List<RenderPipeline> pipelines) {
        // Copying into a new ArrayList leaves the incoming list unmodified and puts the cloud
        // pipelines after those already present.
        final var result = new ArrayList<>(pipelines);
        result.addAll(BedrockCloudPipelines.PIPELINES);
        return result;
    }
}
