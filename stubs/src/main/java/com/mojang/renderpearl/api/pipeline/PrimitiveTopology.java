/*
 * Stand-in for Minecraft's PrimitiveTopology (plain stand-in of the host, see README): how a pipeline's vertices form
 * primitives.
 */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES, QUADS, LINES
}
