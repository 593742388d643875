/*
 * Renders the Bedrock lightmap into a given texture. Each call writes the parameters into the
 * current slot of a uniform ring buffer. It then records one render pass that binds the lightmap
 * pipeline, the default uniforms and that slot. After the draw the ring is rotated. The owner must
 * call close to release the ring buffer.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.resources.Identifier;

public final class BedrockLightmapRenderer implements AutoCloseable {

    /**
     * Fixed pipeline: the engine's screenquad vertex shader, the Bedrock lightmap fragment shader,
     * the global bind group and one uniform block named BedrockLightmapInfo.
     */
    public static final RenderPipeline PIPELINE = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "pipeline/bedrock_lightmap"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_lightmap"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withUniform("BedrockLightmapInfo", UniformType.UNIFORM_BUFFER)
                    .build())
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    /**
     * Each slot is sized from UNIFORM_SIZE, so it holds exactly one write of the parameters.
     */
    private final MappableRingBuffer uniforms = new MappableRingBuffer(
            () -> "Bedrock lightmap UBO",
            130,
            BedrockLightmapParameters.UNIFORM_SIZE
    );

    public void render(final GpuTextureView texture, final BedrockLightmapParameters parameters) {
        // The mapping is closed by try-with-resources before the pass is recorded, so the slot is
        // fully written before the pass binds it.
        try (final GpuBufferSlice.MappedView mapped = this.uniforms.currentBuffer().map(false, true)) {
            parameters.write(mapped.data());
        }
        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (final RenderPass pass = encoder.createRenderPass(
                () -> "Update Bedrock light",
                texture,
                Optional.empty()
        )) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("BedrockLightmapInfo", this.uniforms.currentBuffer());
            // Three vertices, one instance.
            pass.draw(3, 1, 0, 0);
        }
        // Rotating after the pass means the next call maps a different slot from the one this pass
        // bound.
        this.uniforms.rotate();
    }

    /**
     * Releases the ring buffer. render must not be called after this.
     */
    @Override
    public void close() {
        this.uniforms.close();
    }
}
