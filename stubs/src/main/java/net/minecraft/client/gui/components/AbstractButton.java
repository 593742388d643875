/*
 * Stand-in for Minecraft's AbstractButton (plain stand-in of the host, see README): a widget pressed by a click (the
 * host's click) or by Enter/Space while it is active; drawing draws its contents.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {

    protected AbstractButton(final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    /// The press, by the click or key given.
    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!isActive() || !event.isConfirmation()) {
            return false;
        }
        playDownSound(Minecraft.getInstance() == null ? null : Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        extractContents(graphics, mouseX, mouseY, delta);
    }

    /// What the button shows.
    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
}
