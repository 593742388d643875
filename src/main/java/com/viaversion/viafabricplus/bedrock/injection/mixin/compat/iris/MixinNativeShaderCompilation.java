/*
 * Hooks the lookup of compiled render pipelines to pass along an alpha reference. The original
 * lookup runs first. If the result is a FrontendRenderPipeline whose backend implements
 * IBedrockShaderPipeline, that backend receives BedrockShaderPipelines.alphaReference of the
 * requested pipeline. The compiled pipeline is always returned unchanged, so the hook only affects
 * the backend's later binding.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockShaderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Carries the Bedrock alpha reference of the requested pipeline over to the backend pipeline that gets bound.
 */
@Mixin(RenderSystem.class)
public abstract class MixinNativeShaderCompilation {

    @WrapMethod(method = "getCompiledPipelineNullable")
    private static CompiledRenderPipeline bedrock$material(
        final RenderPipeline pipeline, final Operation<CompiledRenderPipeline> original
    ) {
        // The lookup may return null, as its name implies. In that case the pattern checks below
        // fail and null is returned as-is.
        final CompiledRenderPipeline compiled = original.call(pipeline);
        // Both checks must pass. A compiled pipeline that is not a frontend wrapper, or a backend
        // without the setter, is skipped without any error.
        if ((Object) compiled instanceof FrontendRenderPipeline frontend
            && frontend.backendRenderPipeline() instanceof IBedrockShaderPipeline material) {
            // The reference comes from the pipeline the caller asked for, not from the compiled
            // one. It is rewritten on every lookup, so the latest request decides the value.
            material.bedrock$alphaReference(BedrockShaderPipelines.alphaReference(pipeline));
        }
        return compiled;
    }
}
