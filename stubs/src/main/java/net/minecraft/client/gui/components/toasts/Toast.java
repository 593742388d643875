/*
 * Stand-in for Minecraft's Toast (plain stand-in of the host, see README): a notice shown in the corner for a while.
 */
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
