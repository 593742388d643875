/*
 * Stand-in for Minecraft's RenderSystem (plain stand-in of the host, see README): the graphics device and the compiled
 * form of each render pipeline (made once per pipeline; the host compiles no shader, so each has the empty program),
 * and the default uniform buffers every pass binds.
 */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new ConcurrentHashMap<>();
    /// Projection, model-view and the frame's globals.
    private static final GpuBufferSlice GLOBALS = new GpuBufferSlice(64);
    private static final GpuBufferSlice PROJECTION = new GpuBufferSlice(64);

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static CompiledRenderPipeline getCompiledPipeline(final RenderPipeline pipeline) {
        final CompiledRenderPipeline compiled = getCompiledPipelineNullable(pipeline);
        if (compiled == null) {
            throw new IllegalStateException("Could not compile " + pipeline);
        }
        return compiled;
    }

    public static CompiledRenderPipeline getCompiledPipelineNullable(final RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, info -> new FrontendRenderPipeline(info,
                new GlRenderPipeline(info, GlProgram.INVALID_PROGRAM)));
    }

    public static void bindDefaultUniforms(final RenderPass pass) {
        pass.setUniform("Projection", PROJECTION);
        pass.setUniform("Globals", GLOBALS);
    }
}
