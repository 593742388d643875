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

    /// A whole vertex at once: position, colour, texture coordinates, light; the host keeps no overlay or normal.
    default void addVertex(final float x, final float y, final float z, final int color, final float u, final float v,
                           final int packedOverlay, final int packedLight, final float normalX, final float normalY,
                           final float normalZ) {
        // The real default method also passes the overlay and normal on.
        addVertex(x, y, z).setColor(color).setUv(u, v).setLight(packedLight);
    }
}
