/*
 * Stand-in for Minecraft's PreeditEvent (plain stand-in of the host, see README): the text an input method is composing
 * and not yet committed, with the caret's place in it.
 */
package net.minecraft.client.input;

public record PreeditEvent(String text, int caret) {

    public PreeditEvent {
        if (caret < 0 || caret > text.length()) {
            throw new IllegalArgumentException("Caret " + caret + " outside the preedit text");
        }
    }
}
