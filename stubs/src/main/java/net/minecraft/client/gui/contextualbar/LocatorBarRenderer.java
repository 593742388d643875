/*
 * Stand-in for Minecraft's LocatorBarRenderer (plain stand-in of the host, see README): a mixin target; the host
 * renders nothing.
 */
package net.minecraft.client.gui.contextualbar;

public class LocatorBarRenderer {
}
