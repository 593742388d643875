/*
 * Stand-in for Minecraft's BlockTintSource (plain stand-in of the host, see README): the colour (ARGB) one tint index of
 * a block's model is multiplied by, at a position.
 */
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state, BlockGetter level, BlockPos pos);
}
