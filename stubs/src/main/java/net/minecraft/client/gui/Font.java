/*
 * Stand-in for Minecraft's Font (plain stand-in of the host, see README): every character is 6 pixels wide; text is
 * split into lines at spaces, a word wider than a line at characters.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(final String text) {
        return text.length() * 6;
    }

    public int width(final Component text) {
        return width(text.getString());
    }

    public int width(final FormattedCharSequence text) {
        return width(text.text());
    }

    /// The longest start of the text no wider than the width.
    public String plainSubstrByWidth(final String text, final int maxWidth) {
        final int fits = Math.max(0, maxWidth / width(" "));
        return text.length() <= fits ? text : text.substring(0, fits);
    }

    /// The text in lines no wider than the width (at least one character a line).
    public List<FormattedCharSequence> split(final Component text, final int maxWidth) {
        final int perLine = Math.max(1, maxWidth / width(" "));
        final List<FormattedCharSequence> lines = new ArrayList<>();
        for (final String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (final String word : paragraph.split(" ", -1)) {
                String rest = word;
                if (!line.isEmpty() && line.length() + 1 + rest.length() > perLine) {
                    lines.add(new FormattedCharSequence(line.toString()));
                    line = new StringBuilder();
                } else if (!line.isEmpty()) {
                    line.append(' ');
                }
                while (rest.length() > perLine) {
                    lines.add(new FormattedCharSequence(rest.substring(0, perLine)));
                    rest = rest.substring(perLine);
                }
                line.append(rest);
            }
            lines.add(new FormattedCharSequence(line.toString()));
        }
        return lines;
    }

    /// How text shows against what is behind it: normally, through blocks, or pushed towards the viewer.
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
