/*
 * Stand-in for Minecraft's RenderPipelines (plain stand-in of the host, see README): the pipelines used.
 */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.parse("pipeline/gui_textured"));

    private RenderPipelines() {
    }
}
