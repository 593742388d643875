/*
 * Stand-in for Minecraft's Screen (plain stand-in of the host, see README): a titled screen with children. The host's
 * clicks and keys go to its widgets: a click to the topmost visible widget under the pointer that takes it (which then
 * has the focus), Escape closes the screen, other keys go to the focused widget. Drawing draws the widgets.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    protected final List<Object> children = new ArrayList<>();
    private AbstractWidget focused;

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
        rebuildWidgets();
    }

    protected void init() {
    }

    /// Drops every widget and lays the screen out anew.
    protected void rebuildWidgets() {
        children.clear();
        focused = null;
        init();
    }

    public void tick() {
    }

    /// Draws the widgets, in the order they were added.
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        for (final Object child : List.copyOf(children)) {
            if (child instanceof AbstractWidget widget) {
                widget.extractRenderState(graphics, mouseX, mouseY, delta);
            }
        }
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    protected <T> T addRenderableWidget(final T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(final Object widget) {
        children.remove(widget);
        if (widget == focused) {
            focused = null;
        }
    }

    public List<Object> children() {
        return children;
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    public void setFocused(final AbstractWidget widget) {
        focused = widget;
    }

    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        for (final Object child : List.copyOf(children).reversed()) {
            if (child instanceof AbstractWidget widget && widget.mouseClicked(event, doubleClick)) {
                focused = widget;
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }
}
