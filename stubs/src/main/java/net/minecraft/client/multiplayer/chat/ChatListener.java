/*
 * Stand-in for Minecraft's ChatListener (plain stand-in of the host, see README): keeps the system messages shown in
 * chat, and those shown above the hotbar apart.
 */
package net.minecraft.client.multiplayer.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatListener {
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> overlay = new ArrayList<>();

    public void handleSystemMessage(final Component message, final boolean overlay) {
        (overlay ? this.overlay : chat).add(message);
    }

    public List<Component> chat() {
        return List.copyOf(chat);
    }

    public List<Component> overlay() {
        return List.copyOf(overlay);
    }
}
