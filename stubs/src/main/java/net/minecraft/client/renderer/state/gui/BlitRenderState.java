/*
 * Stand-in for Minecraft's BlitRenderState (plain stand-in of the host, see README): a textured quad the GUI draws:
 * its pipeline and texture, its pose, its corners, texture coordinates and ARGB tint, the scissor area in force and
 * its bounds on the screen (null when unknown).
 */
package net.minecraft.client.renderer.state.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2fc;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose, int x0, int y0, int x1,
                              int y1, float u0, float u1, float v0, float v1, int color, ScreenRectangle scissorArea,
                              ScreenRectangle bounds) {
}
