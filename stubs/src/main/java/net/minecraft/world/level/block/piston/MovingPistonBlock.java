/*
 * Stand-in for Minecraft's MovingPistonBlock (plain stand-in of the host, see README): the placeholder block of a block
 * a piston moves, facing the way it moves; its block entity is made by the piston that moves it, not by the block.
 */
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MovingPistonBlock extends Block {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    public MovingPistonBlock(final Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder builder) {
        builder.add(FACING);
    }

    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return null;
    }

    /**
     * The collision shape is empty too; Minecraft takes it from the moving block entity.
     */
    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return Shapes.empty();
    }
}
