/*
 * Stand-in for Minecraft's Hud (plain stand-in of the host, see README): a mixin target; the host renders nothing.
 */
package net.minecraft.client.gui;

public class Hud {
}
