/*
 * Stand-in for Minecraft's Tooltip (plain stand-in of the host, see README): the text a widget shows while hovered.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component message;

    private Tooltip(final Component message) {
        this.message = message;
    }

    public static Tooltip create(final Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
