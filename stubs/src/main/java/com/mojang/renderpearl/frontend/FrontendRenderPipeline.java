/*
 * Stand-in for Minecraft's FrontendRenderPipeline (plain stand-in of the host, see README): the device-independent
 * compiled pipeline, holding the backend pipeline it binds.
 */
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

public record FrontendRenderPipeline(RenderPipeline info, GlRenderPipeline backendRenderPipeline) implements CompiledRenderPipeline {
}
