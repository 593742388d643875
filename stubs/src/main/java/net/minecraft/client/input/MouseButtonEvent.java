/*
 * Stand-in for Minecraft's MouseButtonEvent (plain stand-in of the host, see README): a mouse button pressed at a point
 * of the screen; button 1 is the primary button, 3 the secondary; the modifiers as InputWithModifiers counts them.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {

    /// A press with no modifier key held.
    public MouseButtonEvent(final double x, final double y, final int button) {
        this(x, y, button, 0);
    }
}
