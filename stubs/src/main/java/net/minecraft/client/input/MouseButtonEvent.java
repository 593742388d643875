/*
 * Stand-in for Minecraft's MouseButtonEvent (plain stand-in of the host, see README): a mouse button pressed at a point
 * of the screen; button 1 is the primary button.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
