/*
 * Stand-in for Minecraft's RedstoneWireBlock (plain stand-in of the host, see README): redstone dust, flat on the
 * block below, carrying a power of 0-15; it has no collision. Its display tick (the sparks of powered dust) makes
 * nothing on the host.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RedstoneWireBlock extends Block {
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
    private static final VoxelShape SHAPE = Shapes.box(0.0, 0.0, 0.0, 1.0, 1.0 / 16.0, 1.0);

    public RedstoneWireBlock(final Properties properties) {
        super(properties.noCollision());
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder builder) {
        // Only POWER here; Minecraft's dust also has north, east, south and west connection
        // properties.
        builder.add(POWER);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
    }
}
