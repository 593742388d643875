/*
 * Stand-in for Minecraft's BlockGetter (plain stand-in of the host, see README): block and fluid states by position,
 * and a ray clipped against them: it walks the blocks the segment passes in order and stops at the first block or
 * fluid shape the clip context keeps.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(final BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /// The first block or fluid hit between the context's points, else a miss at the end point.
    default BlockHitResult clip(final ClipContext context) {
        // When both points are equal, this stub still clips the block there, unlike Minecraft,
        // which returns the miss at once.
        final Vec3 from = context.getFrom();
        final Vec3 to = context.getTo();
        final Vec3 delta = to.subtract(from);
        // Minecraft first pulls both ends 1.0E-7 towards each other before walking; this stub
        // walks the exact segment.
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        final int stepX = (int) Math.signum(delta.x);
        final int stepY = (int) Math.signum(delta.y);
        final int stepZ = (int) Math.signum(delta.z);
        final double spanX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta.x);
        final double spanY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta.y);
        final double spanZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(delta.z);
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : spanX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.POSITIVE_INFINITY : spanY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : spanZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            final BlockPos pos = new BlockPos(x, y, z);
            // Minecraft clips this shape through clipWithInteractionOverride, so a closer hit on
            // the block's interaction shape can set the hit face; this stub keeps the plain hit.
            final BlockHitResult blockHit = context.getBlockShape(getBlockState(pos), this, pos).clip(from, to, pos);
            final BlockHitResult fluidHit = context.getFluidShape(getFluidState(pos), this, pos).clip(from, to, pos);
            if (blockHit != null || fluidHit != null) {
                if (blockHit == null || fluidHit == null) {
                    return blockHit == null ? fluidHit : blockHit;
                }
                return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
            }
            if (nextX > 1.0 && nextY > 1.0 && nextZ > 1.0) {
                break;
            }
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += spanX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += spanY;
            } else {
                z += stepZ;
                nextZ += spanZ;
            }
        }
        final Direction facing = Math.abs(delta.x) >= Math.abs(delta.y) && Math.abs(delta.x) >= Math.abs(delta.z)
                ? delta.x > 0.0 ? Direction.WEST : Direction.EAST
                : Math.abs(delta.y) >= Math.abs(delta.z)
                ? delta.y > 0.0 ? Direction.DOWN : Direction.UP
                : delta.z > 0.0 ? Direction.NORTH : Direction.SOUTH;
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }
}
