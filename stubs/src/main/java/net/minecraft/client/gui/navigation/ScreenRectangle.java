/*
 * Stand-in for Minecraft's ScreenRectangle (plain stand-in of the host, see README): an area of the screen in GUI
 * units, from its top left corner.
 */
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }
}
