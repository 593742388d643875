/*
 * Stand-in for Minecraft's BambooStalkBlock (plain stand-in of the host, see README): a bamboo stalk, thin (age 0) or
 * thick (age 1), its model moved by a horizontal random offset.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BambooStalkBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 1);

    public BambooStalkBlock(final Properties properties) {
        super(properties.offsetType(OffsetType.XZ));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder builder) {
        builder.add(AGE);
    }

    /// A stalk 2 (thin) or 3 (thick) pixels wide in the middle of the block, moved by the offset.
    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // Width follows AGE here; Minecraft's outline width follows the leaves property instead.
        final double half = (state.getValue(AGE) == 1 ? 3.0 : 2.0) / 32.0;
        final var offset = state.getOffset(pos);
        return Shapes.box(0.5 - half, 0.0, 0.5 - half, 0.5 + half, 1.0, 0.5 + half).move(offset.x, offset.y, offset.z);
    }
}
