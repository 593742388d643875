/*
 * Stand-in for Minecraft's AbstractWidget (plain stand-in of the host, see README): a labelled rectangle on a screen
 * with its tooltip, opacity, active and visible flags and focus; only a visible and active widget takes clicks (of the
 * primary button) and drags. A pointer move, and drawing a visible widget, note whether the pointer is over it;
 * drawing shows its label. The host's widgets make no click sound.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    protected boolean isHovered;
    private boolean focused;

    protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public void setX(final int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(final int y) {
        this.y = y;
    }

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    /// Size first, then place, as Minecraft orders them.
    public void setRectangle(final int width, final int height, final int x, final int y) {
        this.width = width;
        this.height = height;
        setPosition(x, y);
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(final Component message) {
        this.message = message;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public void setTooltip(final Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(final float alpha) {
        this.alpha = alpha;
    }

    public boolean isActive() {
        return visible && active;
    }

    /// Whether the pointer was over the widget when it was last drawn.
    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(final boolean focused) {
        this.focused = focused;
    }

    /// Whether the widget takes typed text now; the widgets that edit text say so while focused.
    public boolean capturesInput() {
        return false;
    }

    /// Whether the widget's text may be edited; a widget without text ignores it.
    public void setEditable(final boolean editable) {
    }

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /// The pointer moved: whether it is over the widget now.
    @Override
    public void mouseMoved(final double mouseX, final double mouseY) {
        isHovered = isMouseOver(mouseX, mouseY);
    }

    protected boolean isValidClickButton(final MouseButtonEvent event) {
        // Only button 1 counts here; Minecraft's widget takes only button 0, the left button in
        // GLFW numbering.
        return event.button() == 1;
    }

    /// A press of the primary button on an active widget under the pointer; false when the widget takes none.
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (!isActive() || !isValidClickButton(event) || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound(Minecraft.getInstance() == null ? null : Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    /// A drag with the primary button held, after the widget took the press.
    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        if (!isValidClickButton(event)) {
            return false;
        }
        onDrag(event, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (!isValidClickButton(event)) {
            return false;
        }
        onRelease(event);
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        return false;
    }

    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
    }

    protected void onDrag(final MouseButtonEvent event, final double deltaX, final double deltaY) {
    }

    public void onRelease(final MouseButtonEvent event) {
    }

    /// The sound of a press; the host's widgets make none.
    public void playDownSound(final SoundManager sounds) {
    }

    /// A visible, active widget not yet focused takes the focus.
    @Override
    public ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        return isActive() && !isFocused() ? ComponentPath.leaf(this) : null;
    }

    /// Tells what a narrator would read of the widget: its own parts, then its tooltip.
    public final void updateNarration(final NarrationElementOutput output) {
        updateWidgetNarration(output);
        if (tooltip != null) {
            output.add(NarratedElementType.HINT, tooltip.message());
        }
    }

    /// The widget's own narration: its label.
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, message);
    }

    /// A button's narration: its label, and how to use it while it is active.
    protected void defaultButtonNarrationText(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.button", message));
        if (active) {
            output.add(NarratedElementType.USAGE, Component.translatable(
                    isFocused() ? "narration.button.usage.focused" : "narration.button.usage.hovered"));
        }
    }

    /// Draws a visible widget, first noting whether the pointer is over it.
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        if (!visible) {
            return;
        }
        // The scissor area is ignored; Minecraft's widget also requires the pointer to be inside
        // the current scissor.
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    /// Shows the label, dimmed while inactive, at the widget's opacity.
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        // Minecraft's AbstractWidget declares this drawing abstract; this stub draws the label
        // itself, 4 pixels in.
        final int color = active ? 0xFFFFFF : 0xA0A0A0;
        graphics.text(Minecraft.getInstance().font, message, x + 4, y + (height - 8) / 2, Math.round(alpha * 255.0F) << 24 | color);
    }
}
