/*
 * Stand-in for Minecraft's Font (plain stand-in of the host, see README): every character is 6 pixels wide.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(final String text) {
        return text.length() * 6;
    }

    public int width(final Component text) {
        return width(text.getString());
    }
}
