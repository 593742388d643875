/*
 * Stand-in for Minecraft's Block (plain stand-in of the host, see README): a block with one state, numbered in the
 * order blocks are made, in the tags it belongs to.
 */
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.IdMapper;
import net.minecraft.tags.TagKey;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private final BlockState defaultState;
    private final Set<TagKey<Block>> tags;

    public Block(final VoxelShape collision, final FluidState fluid, final Set<TagKey<Block>> tags) {
        this.defaultState = new BlockState(this, collision, fluid);
        this.tags = Set.copyOf(tags);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public Block(final VoxelShape collision, final FluidState fluid) {
        this(collision, fluid, Set.of());
    }

    public Block(final VoxelShape collision) {
        this(collision, new FluidState(Fluids.EMPTY));
    }

    public static int getId(final BlockState state) {
        return BLOCK_STATE_REGISTRY.getId(state);
    }

    public boolean is(final TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return Shapes.equal(defaultState.shape(), Shapes.block());
    }
}
