/*
 * Appends BedrockActorRenderTypes.PIPELINES and then BedrockShaderEmission.PIPELINES to the list
 * returned by RenderPipelines.requiredPipelines.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorRenderTypes;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public abstract class MixinBedrockActorPipelines {

    @ModifyReturnValue(method = "requiredPipelines", at = @At("RETURN"))
    private static List<RenderPipeline> includeActorPipelines(final List<RenderPipeline> pipelines) {
        // Copying into a new ArrayList leaves the incoming list unmodified. The other
        // requiredPipelines mixins do the same with their own sets, so each receives the list the
        // previous one returned.
        final var result = new ArrayList<>(pipelines);
        result.addAll(BedrockActorRenderTypes.PIPELINES);
        result.addAll(BedrockShaderEmission.PIPELINES);
        return result;
    }
}
