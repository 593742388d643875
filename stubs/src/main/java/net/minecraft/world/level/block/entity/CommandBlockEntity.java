/*
 * Stand-in for Minecraft's CommandBlockEntity (plain stand-in of the host, see README): a command block of a mode
 * (its block kind) and conditional or not (its block state; the host's blocks have no properties, so both are given
 * when it is made), with its command and whether it runs without redstone, loaded from "Command", "TrackOutput" and
 * "auto".
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.level.storage.ValueInput;

public class CommandBlockEntity extends BlockEntity {
    private final Mode mode;
    private final boolean conditional;
    private final BaseCommandBlock commandBlock = new BaseCommandBlock();
    private boolean auto;

    public CommandBlockEntity(final BlockPos pos, final Mode mode, final boolean conditional) {
        super(pos);
        this.mode = mode;
        this.conditional = conditional;
    }

    public BaseCommandBlock getCommandBlock() {
        return commandBlock;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isConditional() {
        return conditional;
    }

    public boolean isAutomatic() {
        return auto;
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        commandBlock.setCommand(input.getStringOr("Command", ""));
        commandBlock.setTrackOutput(input.getBooleanOr("TrackOutput", true));
        // Minecraft also reads "powered", "conditionMet", "SuccessCount" and the last output; this
        // stub does not.
        auto = input.getBooleanOr("auto", false);
    }

    /// Chain, repeating and impulse command blocks.
    public enum Mode {
        SEQUENCE, AUTO, REDSTONE
    }
}
