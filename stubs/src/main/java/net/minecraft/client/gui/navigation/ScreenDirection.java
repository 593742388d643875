/*
 * Stand-in for Minecraft's ScreenDirection (plain stand-in of the host, see README): the four ways focus moves on a
 * screen.
 */
package net.minecraft.client.gui.navigation;

/**
 * Lacks Minecraft's direction helpers.
 */
public enum ScreenDirection {
    UP, DOWN, LEFT, RIGHT
}
