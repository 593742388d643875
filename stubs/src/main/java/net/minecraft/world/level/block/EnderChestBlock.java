/*
 * Stand-in for Minecraft's EnderChestBlock (plain stand-in of the host, see README): an ender chest, a box a pixel in
 * from each side and two pixels below the top; it occludes nothing.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * No facing or waterlogged property here, unlike Minecraft's.
 */
public class EnderChestBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.box(1.0 / 16.0, 0.0, 1.0 / 16.0, 15.0 / 16.0, 14.0 / 16.0, 15.0 / 16.0);

    public EnderChestBlock(final Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getOcclusionShape(final BlockState state) {
        return Shapes.empty();
    }
}
