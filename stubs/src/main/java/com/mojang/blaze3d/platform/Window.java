/*
 * Stand-in for Minecraft's Window (plain stand-in of the host, see README): the game window's size in pixels and the
 * GUI scale; the GUI is laid out in pixels divided by the scale (rounded up). The host's window is 854 by 480 at
 * scale 2, so its GUI is 427 by 240.
 */
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(final int width, final int height, final int guiScale) {
        if (width < 1 || height < 1 || guiScale < 1) {
            throw new IllegalArgumentException("Invalid window " + width + "x" + height + " at scale " + guiScale);
        }
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return Math.ceilDiv(width, guiScale);
    }

    public int getGuiScaledHeight() {
        return Math.ceilDiv(height, guiScale);
    }
}
