/*
 * Stand-in for Minecraft's CompiledRenderPipeline (plain stand-in of the host, see README): a render pipeline made
 * ready for the device; the host compiles nothing, so every pipeline is valid.
 */
package com.mojang.renderpearl.api.pipeline;

public interface CompiledRenderPipeline {
    RenderPipeline info();

    default boolean isValid() {
        return true;
    }
}
