/*
 * Stand-in for Minecraft's VertexFormat (plain stand-in of the host, see README): a named vertex layout and the bytes
 * a vertex takes.
 */
package com.mojang.renderpearl.api.vertex;

public record VertexFormat(String name, int vertexSize) {
}
