/*
 * Stand-in for Minecraft's DisconnectedScreen (plain stand-in of the host, see README): why the server closed the
 * connection, with a button back to the screen before.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(final Screen parent, final Component title, final Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    public Component reason() {
        return reason;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.toMenu"), button -> minecraft.gui.setScreen(parent))
                .bounds(width / 2 - 100, height / 2 + 20, 200, 20).build());
    }

    /**
     * Escape returns to the parent; Minecraft's screen ignores it.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
