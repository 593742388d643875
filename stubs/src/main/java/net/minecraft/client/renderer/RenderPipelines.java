/*
 * Stand-in for Minecraft's RenderPipelines (plain stand-in of the host, see README): the pipelines and snippets used;
 * the host compiles none of them. Entity pipelines draw quads of the entity vertex format with the entity shader
 * (its texture, overlay and lightmap samplers); the eyes pipeline adds emissive light without writing depth; clouds
 * blend over the scene, with their order-independent transparency passes.
 */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private static final VertexFormat PARTICLE = new VertexFormat("particle", 28);
    private static final RenderPipeline.Snippet PARTICLE_SNIPPET = new RenderPipeline.Snippet(
            new RenderPipeline.Shaders(Identifier.parse("core/particle"), Identifier.parse("core/particle")),
            Optional.empty(), Optional.of(List.of(BindGroupLayouts.SAMPLER0, BindGroupLayouts.SAMPLER2)), new ColorTargetState[0], 0,
            Optional.of(new DepthStencilState(true, true, 0.0F, 0.0F)), Optional.empty(), Optional.of(false),
            new VertexFormat[]{PARTICLE}, Optional.of(PrimitiveTopology.QUADS), 0);
    private static final VertexFormat ENTITY = new VertexFormat("entity", 36);
    private static final RenderPipeline.Shaders ENTITY_SHADERS = new RenderPipeline.Shaders(Identifier.parse("core/entity"),
            Identifier.parse("core/entity"));
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = new RenderPipeline.Snippet(ENTITY_SHADERS, Optional.empty(),
            Optional.of(List.of(BindGroupLayouts.SAMPLER0, BindGroupLayouts.SAMPLER1, BindGroupLayouts.SAMPLER2)),
            new ColorTargetState[0], 0, Optional.of(new DepthStencilState(true, true, 0.0F, 0.0F)), Optional.empty(),
            Optional.empty(), new VertexFormat[]{ENTITY}, Optional.of(PrimitiveTopology.QUADS), 0);
    public static final RenderPipeline.Snippet ENTITY_NO_LIGHTMAP_SNIPPET = new RenderPipeline.Snippet(ENTITY_SHADERS,
            Optional.of(List.of("NO_LIGHTMAP")), Optional.of(List.of(BindGroupLayouts.SAMPLER0, BindGroupLayouts.SAMPLER1)),
            new ColorTargetState[0], 0, Optional.of(new DepthStencilState(true, true, 0.0F, 0.0F)), Optional.empty(),
            Optional.empty(), new VertexFormat[]{ENTITY}, Optional.of(PrimitiveTopology.QUADS), 0);
    public static final RenderPipeline.Snippet EYES_SNIPPET = new RenderPipeline.Snippet(new RenderPipeline.Shaders(null, null),
            Optional.of(List.of("EMISSIVE", "NO_OVERLAY", "NO_CARDINAL_LIGHTING")), Optional.empty(),
            new ColorTargetState[]{new ColorTargetState(BlendFunction.ADDITIVE)}, 1,
            Optional.of(new DepthStencilState(true, false, 0.0F, 0.0F)), Optional.empty(), Optional.empty(), new VertexFormat[0],
            Optional.empty(), 0);
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.parse("pipeline/gui_textured"));
    public static final RenderPipeline ENTITY_CUTOUT = entity("entity_cutout", false).withShaderDefine("ALPHA_CUTOUT").build();
    public static final RenderPipeline ENTITY_CUTOUT_CULL = entity("entity_cutout_cull", true).withShaderDefine("ALPHA_CUTOUT")
            .build();
    public static final RenderPipeline ENTITY_CUTOUT_Z_OFFSET = entity("entity_cutout_z_offset", false)
            .withShaderDefine("ALPHA_CUTOUT").withDepthStencilState(new DepthStencilState(true, true, -1.0F, -10.0F)).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = entity("entity_translucent", false).withShaderDefine("ALPHA_CUTOUT")
            .withColorTargetState(new ColorTargetState(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
                    BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA))).build();
    public static final RenderPipeline EYES = RenderPipeline.builder(ENTITY_SNIPPET, EYES_SNIPPET)
            .withLocation(Identifier.parse("pipeline/eyes")).build();
    public static final RenderPipeline OPAQUE_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET)
            .withLocation(Identifier.parse("pipeline/opaque_particle"))
            .build();
    public static final RenderPipeline TRANSLUCENT_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET)
            .withLocation(Identifier.parse("pipeline/translucent_particle"))
            .withShaderDefine("TRANSLUCENT")
            .withDepthStencilState(new DepthStencilState(true, false, 0.0F, 0.0F))
            .build();
    public static final OitPipelineSet OIT_PARTICLE = new OitPipelineSet(
            oit(PARTICLE_SNIPPET, "particle", "depth_bounds"), oit(PARTICLE_SNIPPET, "particle", "transmittance"),
            oit(PARTICLE_SNIPPET, "particle", "accumulate"));
    private static final RenderPipeline.Snippet CLOUDS_SNIPPET = new RenderPipeline.Snippet(
            new RenderPipeline.Shaders(Identifier.parse("core/rendertype_clouds"), Identifier.parse("core/rendertype_clouds")),
            Optional.empty(), Optional.of(List.of(BindGroupLayouts.GLOBALS)),
            new ColorTargetState[]{new ColorTargetState(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
                    BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA))}, 1,
            Optional.of(new DepthStencilState(true, true, 0.0F, 0.0F)), Optional.empty(), Optional.of(true), new VertexFormat[0],
            Optional.of(PrimitiveTopology.QUADS), 0);
    /// The clouds, drawn as quads the shader makes from the cloud cells (no vertex buffer).
    public static final RenderPipeline CLOUDS = RenderPipeline.builder(CLOUDS_SNIPPET)
            .withLocation(Identifier.parse("pipeline/clouds"))
            .build();
    public static final OitPipelineSet OIT_CLOUDS = new OitPipelineSet(
            oit(CLOUDS_SNIPPET, "clouds", "depth_bounds"), oit(CLOUDS_SNIPPET, "clouds", "transmittance"),
            oit(CLOUDS_SNIPPET, "clouds", "accumulate"));

    private RenderPipelines() {
    }

    /// An entity pipeline, culled or drawn from both sides.
    private static RenderPipeline.Builder entity(final String name, final boolean cull) {
        return RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.parse("pipeline/" + name)).withCull(cull);
    }

    private static RenderPipeline oit(final RenderPipeline.Snippet snippet, final String kind, final String pass) {
        return RenderPipeline.builder(snippet)
                .withLocation(Identifier.parse("pipeline/oit_" + kind + "_" + pass))
                .withShaderDefine("OIT_" + pass.toUpperCase(Locale.ROOT))
                .withDepthStencilState(new DepthStencilState(true, false, 0.0F, 0.0F))
                .build();
    }

    /// Every pipeline the renderer prepares at start.
    public static List<RenderPipeline> requiredPipelines() {
        return List.of(GUI_TEXTURED, OPAQUE_PARTICLE, TRANSLUCENT_PARTICLE, OIT_PARTICLE.depthBoundsPipeline(),
                OIT_PARTICLE.transmittancePipeline(), OIT_PARTICLE.accumulatePipeline(), CLOUDS,
                OIT_CLOUDS.depthBoundsPipeline(), OIT_CLOUDS.transmittancePipeline(), OIT_CLOUDS.accumulatePipeline());
    }
}
