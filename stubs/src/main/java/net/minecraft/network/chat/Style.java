/*
 * Stand-in for Minecraft's Style (plain stand-in of the host, see README): how a run of text is drawn; the host keeps
 * only its font (none set means the default font).
 */
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final FontDescription font;

    private Style(final FontDescription font) {
        this.font = font;
    }

    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public Style withFont(final FontDescription font) {
        return new Style(font);
    }

    public boolean isEmpty() {
        return font == null;
    }

    /// This style with what it leaves unset taken from the parent.
    public Style applyTo(final Style parent) {
        return font != null ? this : parent;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final Style style && Objects.equals(font, style.font);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(font);
    }

    @Override
    public String toString() {
        return "Style{font=" + font + "}";
    }
}
