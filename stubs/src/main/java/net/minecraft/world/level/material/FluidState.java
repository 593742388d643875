/*
 * Stand-in for Minecraft's FluidState (plain stand-in of the host, see README): a source of its fluid (8 of 9 in
 * height, a full block under the same fluid); the host's blocks hold no flowing fluids, so every fluid state but the
 * empty one and those of the flowing fluids is a source.
 */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public record FluidState(Fluid getType) {

    public boolean isEmpty() {
        return getType == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && getType != Fluids.FLOWING_WATER && getType != Fluids.FLOWING_LAVA;
    }

    /// The fluid's body in its block: as high as the fluid stands.
    public VoxelShape getShape(final BlockGetter level, final BlockPos pos) {
        return Shapes.box(0.0, 0.0, 0.0, 1.0, getHeight(level, pos), 1.0);
    }

    public boolean is(final TagKey<Fluid> tag) {
        return getType.is(tag);
    }

    public float getHeight(final BlockGetter level, final BlockPos pos) {
        if (isEmpty()) {
            return 0.0F;
        }
        final BlockPos above = new BlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
        return level.getBlockState(above).getFluidState().getType() == getType ? 1.0F : 8.0F / 9.0F;
    }
}
