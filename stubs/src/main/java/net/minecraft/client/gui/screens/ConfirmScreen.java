/*
 * Stand-in for Minecraft's ConfirmScreen (plain stand-in of the host, see README): a question with Yes and No buttons;
 * the answer (No when the screen is closed) goes to the callback.
 */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(final BooleanConsumer callback, final Component title, final Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    /**
     * Only the buttons are drawn; Minecraft also shows the title and message.
     */
    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
