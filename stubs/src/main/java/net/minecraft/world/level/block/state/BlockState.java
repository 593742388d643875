/*
 * Stand-in for Minecraft's BlockState (plain stand-in of the host, see README): one state of a block (see
 * BlockBehaviour.BlockStateBase for what it answers).
 */
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(final Block block, final VoxelShape shape, final FluidState fluid) {
        this(block, shape, fluid, Map.of());
    }

    public BlockState(final Block block, final VoxelShape shape, final FluidState fluid, final Map<Property<?>, Comparable<?>> values) {
        super(block, shape, fluid, values);
    }

    public boolean liquid() {
        return getBlock() instanceof net.minecraft.world.level.block.LiquidBlock;
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    @Override
    public String toString() {
        // Minecraft prints the block followed by [name=value,...] instead of this form.
        return "BlockState[" + getBlock() + getValues() + "]";
    }
}
