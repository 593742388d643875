/*
 * Stand-in for Minecraft's CommandEncoder (plain stand-in of the host, see README): opens render passes into a
 * texture; it counts the passes it opened and draws nothing.
 */
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;
import java.util.function.Supplier;

public final class CommandEncoder {
    private int passes;

    /// A pass drawing into the colour texture, first cleared to the colour (ARGB) when one is given.
    public RenderPass createRenderPass(final Supplier<String> label, final GpuTextureView colorTexture,
                                       final Optional<Integer> clearColor) {
        passes++;
        return new RenderPass(label.get(), colorTexture, clearColor);
    }

    public int passes() {
        return passes;
    }
}
