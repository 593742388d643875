/*
 * Derives Bedrock particle pipelines from the vanilla particle pipelines once, at class
 * initialisation. There are opaque and alpha-tested copies of the opaque particle pipeline, and
 * blend and additive copies of the translucent one. Each translucent copy carries a forward
 * pipeline and a three-stage OIT set. pipeline() and oit() map the four Bedrock material names
 * onto these presets, and PIPELINES lists all ten pipelines. The two solid and two forward
 * pipelines go through BedrockShaderPipelines.register with their vanilla counterpart, while the
 * OIT stages are only built here.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

/// Particle materials are small state presets over the vanilla particle and shader stage.
public final class BedrockParticleRenderTypes {
    /**
     * Static fields initialise in textual order, so these four must stay above PIPELINES.
     * Otherwise List.of would receive nulls and class loading would fail.
     */
    private static final RenderPipeline OPAQUE = solid(false);
    private static final RenderPipeline ALPHA = solid(true);
    private static final Translucent BLEND = translucent(false);
    private static final Translucent ADD = translucent(true);
    public static final List<RenderPipeline> PIPELINES = List.of(
        OPAQUE,
        ALPHA,
        BLEND.forward,
        BLEND.oit.depthBoundsPipeline(),
        BLEND.oit.transmittancePipeline(),
        BLEND.oit.accumulatePipeline(),
        ADD.forward,
        ADD.oit.depthBoundsPipeline(),
        ADD.oit.transmittancePipeline(),
        ADD.oit.accumulatePipeline()
    );

    private BedrockParticleRenderTypes() {
    }

    /**
     * Any name other than the four particle materials throws, so callers must validate material
     * names first.
     */
    static RenderPipeline pipeline(final String material) {
        return switch (material) {
            case "particles_opaque" -> OPAQUE;
            case "particles_alpha" -> ALPHA;
            case "particles_blend" -> BLEND.forward;
            case "particles_add" -> ADD.forward;
            default -> throw new IllegalArgumentException("Unsupported particle material: " + material);
        };
    }

    /**
     * Only the two translucent materials have OIT sets. Opaque and alpha materials get an empty
     * Optional, so callers fall back to the forward pipeline alone.
     */
    static Optional<OitPipelineSet> oit(final String material) {
        return switch (material) {
            case "particles_blend" -> Optional.of(BLEND.oit);
            case "particles_add" -> Optional.of(ADD.oit);
            default -> Optional.empty();
        };
    }

    /**
     * Both variants drop blending by passing an empty blend function, keep the default target
     * format and enable back-face culling. The alpha variant additionally defines ALPHA_TEST for
     * the shared fragment shader.
     */
    private static RenderPipeline solid(final boolean alphaTest) {
        final RenderPipeline.Builder builder = copy(RenderPipelines.OPAQUE_PARTICLE, alphaTest ? "alpha" : "opaque")
            .withColorTargetState(new ColorTargetState(Optional.empty(), ColorTargetState.DEFAULT.format(), 7))
            .withCull(true);
        if (alphaTest) {
            builder.withShaderDefine("ALPHA_TEST");
        }
        return BedrockShaderPipelines.register(builder.build(), RenderPipelines.OPAQUE_PARTICLE);
    }

    private static Translucent translucent(final boolean additive) {
        final String name = additive ? "add" : "blend";
        // Additive adds source colour weighted by its alpha onto the target. Blend uses standard
        // alpha compositing for colour, with alpha combined as ONE plus ONE_MINUS_SRC_ALPHA.
        final BlendFunction blend = additive
            ? new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE)
            : new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
        final RenderPipeline forward = BedrockShaderPipelines.register(transparent(RenderPipelines.TRANSLUCENT_PARTICLE, name, additive)
            .withColorTargetState(new ColorTargetState(blend))
            .build(), RenderPipelines.TRANSLUCENT_PARTICLE);
        final OitPipelineSet original = RenderPipelines.OIT_PARTICLE;
        // Each OIT stage copies the matching vanilla OIT particle stage under a suffixed name, so
        // all six locations stay distinct. The stages share the same TRANSLUCENT and OIT_ADDITIVE
        // defines as the forward pipeline.
        final OitPipelineSet oit = new OitPipelineSet(
            transparent(original.depthBoundsPipeline(), name + "_depth", additive).build(),
            transparent(original.transmittancePipeline(), name + "_transmittance", additive).build(),
            transparent(original.accumulatePipeline(), name + "_accumulate", additive).build()
        );
        return new Translucent(forward, oit);
    }

    /**
     * Translucent copies draw both faces and rebuild the depth state with the original test and
     * bias values but with its write flag cleared.
     */
    private static RenderPipeline.Builder transparent(final RenderPipeline original, final String name, final boolean additive) {
        final DepthStencilState depth = original.getDepthStencilState();
        final RenderPipeline.Builder builder = copy(original, name)
            .withShaderDefine("TRANSLUCENT")
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(depth.depthTest(), false, depth.depthBiasScaleFactor(), depth.depthBiasConstant()));
        if (additive) {
            builder.withShaderDefine("OIT_ADDITIVE");
        }
        return builder;
    }

    /**
     * Copies every state of the original into a fresh builder, including shaders, defines, bind
     * groups, colour targets, depth, polygon mode, culling, vertex formats, topology and push
     * constant size. It then gives the copy the location particle_<name> and swaps in the
     * bedrock_particle fragment shader, so each name passed in must be unique.
     */
    private static RenderPipeline.Builder copy(final RenderPipeline original, final String name) {
        final ColorTargetState[] colors = original.getColorTargetStates().toArray(ColorTargetState[]::new);
        return RenderPipeline.builder(new RenderPipeline.Snippet(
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
        )).withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "pipeline/particle_" + name))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_particle"));
    }

    /**
     * Pairs the forward pipeline with the OIT stages built from the same blend mode.
     */
    private record Translucent(RenderPipeline forward, OitPipelineSet oit) {
    }
}
