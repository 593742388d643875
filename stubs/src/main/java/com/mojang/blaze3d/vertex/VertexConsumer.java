/*
 * Stand-in for Minecraft's VertexConsumer (plain stand-in of the host, see README): takes vertices and their
 * attributes.
 */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int argb);

    VertexConsumer setLight(int packedLight);
}
