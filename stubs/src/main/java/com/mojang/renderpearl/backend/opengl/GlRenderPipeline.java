/*
 * Stand-in for Minecraft's GlRenderPipeline (plain stand-in of the host, see README): the OpenGL side of a compiled
 * pipeline, its program; binding it makes it the bound pipeline of the host's (stateless) GL.
 */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class GlRenderPipeline {
    private static GlRenderPipeline bound;
    private final RenderPipeline info;
    private final GlProgram program;

    public GlRenderPipeline(final RenderPipeline info, final GlProgram program) {
        this.info = info;
        this.program = program;
    }

    public RenderPipeline info() {
        return info;
    }

    public GlProgram program() {
        return program;
    }

    public void bind() {
        bound = this;
    }

    /// The pipeline bound last, or null.
    public static GlRenderPipeline bound() {
        return bound;
    }
}
