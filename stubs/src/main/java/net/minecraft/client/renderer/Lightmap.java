/*
 * Stand-in for Minecraft's Lightmap (plain stand-in of the host, see README): the 16x16 light texture; rendering a
 * state that needs an update opens a pass into it that draws nothing.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import net.minecraft.client.renderer.state.LightmapRenderState;

public class Lightmap implements AutoCloseable {
    private final GpuTextureView texture = new GpuTextureView("Light Texture", 16, 16);
    private boolean closed;

    public GpuTextureView getTextureView() {
        return texture;
    }

    public void render(final LightmapRenderState state) {
        if (closed || !state.needsUpdate) {
            return;
        }
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Update light", texture,
                Optional.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
