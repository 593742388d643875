/*
 * Stand-in for Minecraft's OitPipelineSet (plain stand-in of the host, see README): the three pipelines of
 * order-independent transparency for one kind of geometry.
 */
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public record OitPipelineSet(RenderPipeline depthBoundsPipeline, RenderPipeline transmittancePipeline,
                             RenderPipeline accumulatePipeline) {
}
