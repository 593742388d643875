/*
 * Stand-in for Minecraft's QuadInstance (plain stand-in of the host, see README): the per-vertex packed light and
 * colour (ARGB) of the four corners of a quad about to be emitted.
 */
package com.mojang.blaze3d.vertex;

public final class QuadInstance {
    private final int[] lightCoords = new int[4];
    private final int[] colors = {-1, -1, -1, -1};

    public void setLightCoords(final int vertex, final int lightCoords) {
        this.lightCoords[vertex] = lightCoords;
    }

    public void setColor(final int vertex, final int color) {
        colors[vertex] = color;
    }

    public int getLightCoords(final int vertex) {
        return lightCoords[vertex];
    }

    public int getColor(final int vertex) {
        return colors[vertex];
    }
}
