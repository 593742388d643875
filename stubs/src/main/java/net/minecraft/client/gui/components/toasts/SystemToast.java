/*
 * Stand-in for Minecraft's SystemToast (plain stand-in of the host, see README): a notice with a title and an optional
 * message.
 */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(Component title, Component message) implements Toast {

    /// Shows a notice with the title and message.
    public static void add(final ToastManager manager, final Component title, final Component message) {
        manager.addToast(new SystemToast(title, message));
    }
}
