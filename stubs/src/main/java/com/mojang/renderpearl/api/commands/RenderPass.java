/*
 * Stand-in for Minecraft's RenderPass (plain stand-in of the host, see README): the pipeline, the uniform buffers
 * bound by name and the draws of one pass into a texture; nothing is drawn. A closed pass takes no more commands.
 */
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView target;
    private final Optional<Integer> clearColor;
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private final List<Draw> draws = new ArrayList<>();
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    RenderPass(final String label, final GpuTextureView target, final Optional<Integer> clearColor) {
        this.label = label;
        this.target = target;
        this.clearColor = clearColor;
    }

    public void setPipeline(final CompiledRenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    public void setUniform(final String name, final GpuBufferSlice buffer) {
        open();
        uniforms.put(name, buffer);
    }

    /// Draws the vertices [firstVertex, firstVertex + vertexCount) of instanceCount instances with the bound pipeline.
    public void draw(final int vertexCount, final int instanceCount, final int firstVertex, final int firstInstance) {
        open();
        if (pipeline == null) {
            throw new IllegalStateException("Draw without a pipeline in " + label);
        }
        draws.add(new Draw(pipeline, Map.copyOf(uniforms), vertexCount, instanceCount, firstVertex, firstInstance));
    }

    public List<Draw> draws() {
        return List.copyOf(draws);
    }

    public GpuTextureView target() {
        return target;
    }

    public Optional<Integer> clearColor() {
        return clearColor;
    }

    private void open() {
        if (closed) {
            throw new IllegalStateException("Render pass " + label + " is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public record Draw(CompiledRenderPipeline pipeline, Map<String, GpuBufferSlice> uniforms, int vertexCount,
                       int instanceCount, int firstVertex, int firstInstance) {
    }
}
