/*
 * Stand-in for Minecraft's Gui (plain stand-in of the host, see README): the open screen, the HUD and the chat. A
 * screen put in place of another first tells the other it was removed (while it is still the open one), then is laid
 * out at the window's GUI size. A frame (the host draws one only when asked) draws the open screen into the GUI render
 * state, cleared first.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class Gui {
    public final Hud hud = new Hud();
    private final ChatListener chatListener = new ChatListener();
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState = new GuiRenderState();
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
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /// One frame of the open screen with the pointer at the GUI point; the graphics it was drawn with.
    public GuiGraphicsExtractor extractRenderState(final int mouseX, final int mouseY, final float delta) {
        guiRenderState.reset();
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, guiRenderState, mouseX, mouseY);
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, delta);
        }
        return graphics;
    }
}
