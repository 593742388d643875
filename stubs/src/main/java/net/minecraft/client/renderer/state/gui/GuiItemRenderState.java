/*
 * Stand-in for Minecraft's GuiItemRenderState (plain stand-in of the host, see README): an item stack the GUI draws at
 * a place (16 by 16 units) under a pose, with the scissor area in force (null when none).
 */
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;

public final class GuiItemRenderState {
    private final ItemStack stack;
    private final Matrix3x2f pose;
    private final int x;
    private final int y;
    private final ScreenRectangle scissorArea;

    public GuiItemRenderState(final ItemStack stack, final Matrix3x2f pose, final int x, final int y,
                              final ScreenRectangle scissorArea) {
        this.stack = stack;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.scissorArea = scissorArea;
    }

    public ItemStack stack() {
        return stack;
    }

    public Matrix3x2f pose() {
        return pose;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public ScreenRectangle scissorArea() {
        return scissorArea;
    }
}
