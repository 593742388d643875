/*
 * Stand-in for Minecraft's CharacterEvent (plain stand-in of the host, see README): a character typed on a screen, as
 * its Unicode code point, with the modifiers held.
 */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {

    public CharacterEvent(final int codepoint) {
        this(codepoint, 0);
    }

    /// A character chat takes: not a control character, not the section sign and not DEL.
    public boolean isAllowedChatCharacter() {
        return Character.isValidCodePoint(codepoint) && codepoint >= 32 && codepoint != 127 && codepoint != 167;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
