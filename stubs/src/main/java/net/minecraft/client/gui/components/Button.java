/*
 * Stand-in for Minecraft's Button (plain stand-in of the host, see README): a labelled button; a click of an active
 * button (the host's click), or Enter/Space while it has the focus, runs its action.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(final int x, final int y, final int width, final int height, final Component message, final OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(final Component message, final OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!isActive() || !event.isConfirmation()) {
            return false;
        }
        onPress();
        return true;
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Tooltip tooltip;

        private Builder(final Component message, final OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(final int x, final int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(final int width) {
            this.width = width;
            return this;
        }

        public Builder size(final int width, final int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(final int x, final int y, final int width, final int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(final Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            final Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
