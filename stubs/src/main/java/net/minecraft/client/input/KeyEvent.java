/*
 * Stand-in for Minecraft's KeyEvent (plain stand-in of the host, see README): a key pressed on a screen; the key is an
 * SDL scancode (40 Enter, 41 Escape, 43 Tab, 44 Space, 79-82 arrows), the modifiers as InputWithModifiers counts them.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int modifiers) implements InputWithModifiers {

    public KeyEvent(final int key) {
        this(key, 0);
    }

    /// Enter or Space, the keys that activate what has the focus.
    public boolean isConfirmation() {
        return key == 40 || key == 44;
    }

    public boolean isEscape() {
        return key == 41;
    }
}
