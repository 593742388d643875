/*
 * Stand-in for Minecraft's RenderPipelines (plain stand-in of the host, see README): the pipelines used; the host
 * compiles none of them.
 */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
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
            Optional.empty(), Optional.of(List.of("Sampler0", "Sampler2")), new ColorTargetState[0], 0,
            Optional.of(new DepthStencilState(true, true, 0.0F, 0.0F)), Optional.empty(), Optional.of(false),
            new VertexFormat[]{PARTICLE}, Optional.of(RenderPipeline.PrimitiveTopology.QUADS), 0);
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.parse("pipeline/gui_textured"));
    public static final RenderPipeline OPAQUE_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET)
            .withLocation(Identifier.parse("pipeline/opaque_particle"))
            .build();
    public static final RenderPipeline TRANSLUCENT_PARTICLE = RenderPipeline.builder(PARTICLE_SNIPPET)
            .withLocation(Identifier.parse("pipeline/translucent_particle"))
            .withShaderDefine("TRANSLUCENT")
            .withDepthStencilState(new DepthStencilState(true, false, 0.0F, 0.0F))
            .build();
    public static final OitPipelineSet OIT_PARTICLE = new OitPipelineSet(
            oit("depth_bounds"), oit("transmittance"), oit("accumulate"));

    private RenderPipelines() {
    }

    private static RenderPipeline oit(final String pass) {
        return RenderPipeline.builder(PARTICLE_SNIPPET)
                .withLocation(Identifier.parse("pipeline/oit_particle_" + pass))
                .withShaderDefine("OIT_" + pass.toUpperCase(Locale.ROOT))
                .withDepthStencilState(new DepthStencilState(true, false, 0.0F, 0.0F))
                .build();
    }

    /// Every pipeline the renderer prepares at start.
    public static List<RenderPipeline> requiredPipelines() {
        return List.of(GUI_TEXTURED, OPAQUE_PARTICLE, TRANSLUCENT_PARTICLE, OIT_PARTICLE.depthBoundsPipeline(),
                OIT_PARTICLE.transmittancePipeline(), OIT_PARTICLE.accumulatePipeline());
    }
}
