/*
 * Stand-in for Minecraft's PictureInPictureRenderState (plain stand-in of the host, see README): something drawn into
 * its own picture (e.g. an entity) shown in an area of the GUI, at a scale, clipped by the scissor area in force.
 */
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle scissorArea();
}
