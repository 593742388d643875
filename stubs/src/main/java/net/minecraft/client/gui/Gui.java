/*
 * Stand-in for Minecraft's Gui (plain stand-in of the host, see README): the open screen, the HUD and the chat.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

public class Gui {
    public final Hud hud = new Hud();
    private final ChatListener chatListener = new ChatListener();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(final Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, 427, 240);
        }
    }
}
