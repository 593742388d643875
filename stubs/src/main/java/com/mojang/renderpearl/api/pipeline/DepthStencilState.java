/*
 * Stand-in for Minecraft's DepthStencilState (plain stand-in of the host, see README): whether depth is tested and
 * written, and the depth bias.
 */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(boolean depthTest, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
}
