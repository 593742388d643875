/*
 * Appends BedrockParticleRenderTypes.PIPELINES to the list returned by
 * RenderPipelines.requiredPipelines.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleRenderTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public abstract class MixinBedrockParticlePipelines {

    @ModifyReturnValue(method = "requiredPipelines", at = @At("RETURN"))
    private static List<RenderPipeline> includeParticlePipelines(final List<RenderPipeline> pipelines) {
        // Copying into a new ArrayList leaves the incoming list unmodified, whatever its type, and
        // keeps vanilla pipelines first with the particle pipelines after them.
        final var result = new ArrayList<>(pipelines);
        result.addAll(BedrockParticleRenderTypes.PIPELINES);
        return result;
    }
}
