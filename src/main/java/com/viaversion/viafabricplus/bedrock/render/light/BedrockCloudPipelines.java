/*
 * Builds Bedrock cloud variants of the vanilla cloud pipelines. Each copy keeps the original's
 * render state but uses the Bedrock cloud shaders. The four originals are the plain cloud pipeline
 * and the three order-independent-transparency cloud passes. Each variant is built once, when the
 * class loads. select swaps a vanilla pipeline for its variant only when the caller reports a
 * native context.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class BedrockCloudPipelines {

    /**
     * Maps each original pipeline to its copy. It is filled once and cannot be changed. PIPELINES
     * exposes only the copies.
     */
    private static final Map<RenderPipeline, RenderPipeline> VARIANTS = variants();
    public static final List<RenderPipeline> PIPELINES = List.copyOf(VARIANTS.values());

    private BedrockCloudPipelines() {
    }

    /**
     * Any pipeline that is not one of the four originals comes back unchanged, even in a native
     * context. When nativeContext is false, the original is always returned.
     */
    public static RenderPipeline select(final RenderPipeline pipeline, final boolean nativeContext) {
        return nativeContext ? VARIANTS.getOrDefault(pipeline, pipeline) : pipeline;
    }

    private static Map<RenderPipeline, RenderPipeline> variants() {
        final List<RenderPipeline> originals = List.of(
                RenderPipelines.CLOUDS,
                RenderPipelines.OIT_CLOUDS.depthBoundsPipeline(),
                RenderPipelines.OIT_CLOUDS.transmittancePipeline(),
                RenderPipelines.OIT_CLOUDS.accumulatePipeline()
        );
        final Map<RenderPipeline, RenderPipeline> variants = new LinkedHashMap<>();
        for (final var original : originals) variants.put(original, copy(original));
        return Map.copyOf(variants);
    }

    /**
     * Copies every piece of the original's state into a snippet: shaders, defines, bind groups,
     * color targets, depth-stencil, polygon mode, culling, vertex formats, topology and
     * push-constant size. The builder then replaces the location and both shaders. The new path is
     * "pipeline/clouds/" followed by the original's path, so each of the four copies gets a
     * distinct location.
     */
    static RenderPipeline copy(final RenderPipeline original) {
        final var colors = original.getColorTargetStates().toArray(ColorTargetState[]::new);
        final var snippet = new RenderPipeline.Snippet(
                original.getShaders(),
                Optional.of(original.getShaderDefines()),
                Optional.of(original.getBindGroupLayouts()),
                colors,
                colors.length,
                Optional.ofNullable(original.getDepthStencilState()),
                Optional.of(original.getPolygonMode()),
                Optional.of(original.isCull()),
                original.getVertexFormatBindings().toArray(VertexFormat[]::new),
                Optional.of(original.getPrimitiveTopology()),
                original.pushConstantSize()
        );
        final var pipeline = RenderPipeline.builder(snippet)
                .withLocation(Identifier.fromNamespaceAndPath(
                        "viafabricplus-bedrock",
                        "pipeline/clouds/" + original.getLocation().getPath()
                ))
                .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_clouds"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_clouds"))
                .build();
        // Only the variant of the plain cloud pipeline is registered with the shader pipelines.
        return original == RenderPipelines.CLOUDS ? BedrockShaderPipelines.register(pipeline, original) : pipeline;
    }
}
