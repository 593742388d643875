/*
 * Stand-in for Minecraft's Button (plain stand-in of the host, see README): a labelled button; a click of an active
 * button (the host's click), or Enter/Space while it has the focus, runs its action. Drawing shows its label. Its
 * narration is its label, or what the narration given to its builder makes of the default button narration.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A labelled button: a press, by click or by confirming key, runs the OnPress action given to its
 * Builder, and build copies the builder's tooltip and narration factory onto the new button.
 */
public class Button extends AbstractButton {
    private final OnPress onPress;
    private CreateNarration createNarration;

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
    public void onPress(final InputWithModifiers input) {
        onPress();
    }

    /// The label, dimmed while inactive, at the button's opacity.
    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        final int color = active ? 0xFFFFFF : 0xA0A0A0;
        graphics.text(Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + (height - 8) / 2,
                Math.round(alpha * 255.0F) << 24 | color);
    }

    /**
     * With no narration factory, this stub narrates only the label, and with one it adds only a
     * title. Minecraft's Button always goes through the default button narration, which also adds
     * the usage hint while the button is active.
     */
    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        if (createNarration == null) {
            super.updateWidgetNarration(output);
            return;
        }
        output.add(NarratedElementType.TITLE, createNarration.createNarrationMessage(
                () -> Component.translatable("gui.narrate.button", getMessage())));
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /// The narration of a button made from its default narration.
    @FunctionalInterface
    public interface CreateNarration {
        Component createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Tooltip tooltip;
        private CreateNarration createNarration;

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

        public Builder createNarration(final CreateNarration createNarration) {
            this.createNarration = createNarration;
            return this;
        }

        public Button build() {
            final Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            button.createNarration = createNarration;
            return button;
        }
    }
}
