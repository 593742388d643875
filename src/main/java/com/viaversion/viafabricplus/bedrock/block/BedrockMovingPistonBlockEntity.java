/*
 * Builds a moving-piston entity from a block state alone, using air as the moved state, the
 * state's FACING and false for both flags. awaitingData stays true until loadAdditional has read
 * saved data into it.
 */
package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/// Placeholder moving-piston block entity that reports whether its data has
/// been loaded yet.
public final class BedrockMovingPistonBlockEntity extends PistonMovingBlockEntity {
    private boolean awaitingData = true;

    public BedrockMovingPistonBlockEntity(final BlockPos position, final BlockState state) {
        super(position, state, Blocks.AIR.defaultBlockState(), state.getValue(MovingPistonBlock.FACING), false, false);
    }

    public boolean awaitingData() {
        return awaitingData;
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Cleared only after the superclass has finished reading the input.
        awaitingData = false;
    }
}
