/*
 * Maps native pipelines, by object identity, to the pipeline used under shaders and an optional
 * alpha cutoff, where NaN means no cutoff. Lookups of unregistered pipelines return the pipeline
 * itself and NaN.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/// Maps native pipelines to the pipeline used under shaders and an optional alpha cutoff.
public final class BedrockShaderPipelines {
    /**
     * Compares keys by identity, not equals, and is synchronized for access from any thread.
     */
    private static final Map<RenderPipeline, Material> MATERIALS = Collections.synchronizedMap(new IdentityHashMap<>());

    private BedrockShaderPipelines() {
    }

    public static RenderPipeline register(final RenderPipeline nativePipeline, final RenderPipeline shaderPipeline) {
        return register(nativePipeline, shaderPipeline, Float.NaN);
    }

    public static RenderPipeline register(final RenderPipeline nativePipeline, final RenderPipeline shaderPipeline, final float alphaReference) {
        // Registering the same native pipeline again replaces its earlier entry.
        MATERIALS.put(nativePipeline, new Material(shaderPipeline, alphaReference));
        // Returns the native pipeline so registration can wrap a builder call inline.
        return nativePipeline;
    }

    public static RenderPipeline equivalent(final RenderPipeline pipeline) {
        final Material material = MATERIALS.get(pipeline);
        return material == null ? pipeline : material.pipeline();
    }

    public static float alphaReference(final RenderPipeline pipeline) {
        final Material material = MATERIALS.get(pipeline);
        return material == null ? Float.NaN : material.alphaReference();
    }

    private record Material(RenderPipeline pipeline, float alphaReference) {
    }
}
