/*
 * Stand-in for Minecraft's InputWithModifiers (plain stand-in of the host, see README): a key or button press with the
 * modifier keys held at the time (bits: 1 Shift, 2 Control, 4 Alt).
 */
package net.minecraft.client.input;

public interface InputWithModifiers {
    int SHIFT = 1;
    int CONTROL = 2;
    int ALT = 4;

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & ALT) != 0;
    }
}
