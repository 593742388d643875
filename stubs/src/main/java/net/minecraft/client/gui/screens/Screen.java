/*
 * Stand-in for Minecraft's Screen (plain stand-in of the host, see README): a titled screen with children.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final List<Object> children = new ArrayList<>();

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    /// Draws the screen; the host's screens draw nothing themselves.
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    protected <T> T addRenderableWidget(final T widget) {
        children.add(widget);
        return widget;
    }

    public List<Object> children() {
        return children;
    }
}
