/*
 * Stand-in for Minecraft's BlockState (plain stand-in of the host, see README).
 */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final VoxelShape shape;
    private final FluidState fluid;

    public BlockState(final Block block, final VoxelShape shape, final FluidState fluid) {
        this.block = block;
        this.shape = shape;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    public VoxelShape shape() {
        return shape;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean is(final Block other) {
        return block == other;
    }

    public boolean is(final TagKey<Block> tag) {
        return block.is(tag);
    }

    public boolean liquid() {
        return block instanceof LiquidBlock;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
        return shape;
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return shape;
    }

    public boolean isSolidRender() {
        return Shapes.equal(shape, Shapes.block());
    }
}
