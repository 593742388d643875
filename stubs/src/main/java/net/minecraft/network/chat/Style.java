/*
 * Stand-in for Minecraft's Style (plain stand-in of the host, see README): how a run of text is drawn; the host keeps
 * only its font (none set means the default font) and its colour (none set: the colour the text is drawn with).
 */
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null);
    private final FontDescription font;
    private final Integer color;

    private Style(final FontDescription font, final Integer color) {
        this.font = font;
        this.color = color;
    }

    public FontDescription getFont() {
        return font == null ? FontDescription.DEFAULT : font;
    }

    public Style withFont(final FontDescription font) {
        return new Style(font, color);
    }

    /// This style in the formatting's colour.
    public Style applyFormat(final ChatFormatting format) {
        return new Style(font, format.getColor());
    }

    public boolean isEmpty() {
        return font == null && color == null;
    }

    /// This style with what it leaves unset taken from the parent.
    public Style applyTo(final Style parent) {
        return new Style(font != null ? font : parent.font, color != null ? color : parent.color);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final Style style && Objects.equals(font, style.font) && Objects.equals(color, style.color);
    }

    @Override
    public int hashCode() {
        return Objects.hash(font, color);
    }

    @Override
    public String toString() {
        return "Style{font=" + font + ", color=" + color + "}";
    }
}
