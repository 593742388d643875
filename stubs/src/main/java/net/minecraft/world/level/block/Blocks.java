/*
 * Stand-in for Minecraft's Blocks (plain stand-in of the host, see README): the few blocks the host's world holds.
 */
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = new Block(Shapes.empty());
    public static final Block STONE = new Block(Shapes.block());
    public static final Block WATER = new LiquidBlock(Fluids.WATER);
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA);
    /// A ladder against the north side of its block.
    public static final Block LADDER = new Block(Shapes.box(0.0, 0.0, 0.8125, 1.0, 1.0, 1.0), new FluidState(Fluids.EMPTY),
            Set.of(BlockTags.CLIMBABLE));

    private Blocks() {
    }
}
