/*
 * Stand-in for Minecraft's CommandBlockEditScreen (plain stand-in of the host, see README): edits a command block's
 * command, mode, conditional and automatic settings; updateGui (called by the host once the block's data is loaded)
 * takes them from the block entity, and done sends them as the Java set-command-block packet.
 */
package net.minecraft.client.gui.screens.inventory;

import java.util.Locale;

import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCommandBlockPacket;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.level.block.entity.CommandBlockEntity;

public class CommandBlockEditScreen extends AbstractCommandBlockEditScreen {
    private final CommandBlockEntity autoCommandBlock;
    private CycleButton<CommandBlockEntity.Mode> modeButton;
    private CycleButton<Boolean> conditionalButton;
    private CycleButton<Boolean> autoexecButton;
    private CommandBlockEntity.Mode mode = CommandBlockEntity.Mode.REDSTONE;
    private boolean conditional;
    private boolean autoexec;

    public CommandBlockEditScreen(final CommandBlockEntity commandBlock) {
        this.autoCommandBlock = commandBlock;
    }

    @Override
    public BaseCommandBlock getCommandBlock() {
        return autoCommandBlock.getCommandBlock();
    }

    @Override
    protected void init() {
        super.init();
        // Unlike Minecraft, whose init disables the command block controls until updateGui enables
        // them, this stub leaves the new buttons active before the block's data is loaded.
        addExtraControls();
    }

    private void addExtraControls() {
        modeButton = addRenderableWidget(CycleButton.<CommandBlockEntity.Mode>builder(value -> Component.translatable(
                        "advMode.mode." + value.name().toLowerCase(Locale.ROOT)))
                .withValues(CommandBlockEntity.Mode.values())
                .withInitialValue(mode)
                .create(width / 2 - 50 - 100 - 4, 165, 100, 20, Component.translatable("advMode.mode"),
                        (button, value) -> mode = value));
        conditionalButton = addRenderableWidget(CycleButton.booleanBuilder(Component.translatable("advMode.mode.conditional"),
                        Component.translatable("advMode.mode.unconditional"), conditional)
                .create(width / 2 - 50, 165, 100, 20, Component.translatable("advMode.type"), (button, value) -> conditional = value));
        autoexecButton = addRenderableWidget(CycleButton.booleanBuilder(Component.translatable("advMode.mode.autoexec.bat"),
                        Component.translatable("advMode.mode.redstoneTriggered"), autoexec)
                .create(width / 2 + 50 + 4, 165, 100, 20, Component.translatable("advMode.triggering"), (button, value) -> autoexec = value));
    }

    /// Takes the command, mode, conditional and automatic settings from the command block.
    public void updateGui() {
        commandEdit.setValue(getCommandBlock().getCommand());
        mode = autoCommandBlock.getMode();
        conditional = autoCommandBlock.isConditional();
        autoexec = autoCommandBlock.isAutomatic();
        modeButton.setValue(mode);
        conditionalButton.setValue(conditional);
        autoexecButton.setValue(autoexec);
    }

    @Override
    protected void populateAndSendPacket() {
        minecraft.getConnection().send(new ServerboundSetCommandBlockPacket(autoCommandBlock.getBlockPos(), commandEdit.getValue(),
                mode, getCommandBlock().isTrackOutput(), conditional, autoexec));
    }
}
