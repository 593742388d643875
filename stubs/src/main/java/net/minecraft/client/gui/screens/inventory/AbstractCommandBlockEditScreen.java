/*
 * Stand-in for Minecraft's AbstractCommandBlockEditScreen (plain stand-in of the host, see README): the command field
 * (filled from the command block) and the done and cancel buttons; done sends the edit and closes, cancel closes.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.BaseCommandBlock;

public abstract class AbstractCommandBlockEditScreen extends Screen {
    protected EditBox commandEdit;
    protected Button doneButton;
    protected Button cancelButton;

    protected AbstractCommandBlockEditScreen() {
        super(Component.literal(""));
    }

    public abstract BaseCommandBlock getCommandBlock();

    /// Sends the edited command block to the server.
    protected abstract void populateAndSendPacket();

    @Override
    protected void init() {
        final String command = commandEdit == null ? getCommandBlock().getCommand() : commandEdit.getValue();
        doneButton = addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onDone())
                .bounds(width / 2 - 154, height / 4 + 132, 150, 20).build());
        cancelButton = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 + 4, height / 4 + 132, 150, 20).build());
        commandEdit = addRenderableWidget(new EditBox(font, width / 2 - 150, 50, 300, 20, Component.translatable("advMode.command")));
        commandEdit.setMaxLength(32500);
        commandEdit.setValue(command);
    }

    private void onDone() {
        populateAndSendPacket();
        onClose();
    }
}
