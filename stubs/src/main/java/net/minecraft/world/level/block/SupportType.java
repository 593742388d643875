/*
 * Stand-in for Minecraft's SupportType (plain stand-in of the host, see README): what a block face must cover to hold
 * something up: the whole face, its centre (the middle two pixels square) or its rim (two pixels from each edge). The
 * face is the state's support shape flattened onto it, checked on the 16x16 pixel grid.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public enum SupportType {
    FULL, CENTER, RIGID;

    public boolean isSupporting(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction direction) {
        final VoxelShape face = state.getBlockSupportShape(level, pos).getFaceShape(direction);
        for (int a = 0; a < 16; a++) {
            for (int b = 0; b < 16; b++) {
                // Only pixel centres are tested, so gaps under half a pixel pass, unlike
                // Minecraft's exact shape comparison.
                if (needed(a, b) && !covered(face, direction.getAxis(), (a + 0.5) / 16.0, (b + 0.5) / 16.0)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean needed(final int a, final int b) {
        return switch (this) {
            case FULL -> true;
            case CENTER -> a >= 7 && a <= 8 && b >= 7 && b <= 8;
            case RIGID -> a < 2 || a >= 14 || b < 2 || b >= 14;
        };
    }

    /// Whether the face's boxes cover the point (a, b) of the face's plane (the two other axes in x, y, z order).
    private static boolean covered(final VoxelShape face, final Direction.Axis axis, final double a, final double b) {
        for (final AABB box : face.toAabbs()) {
            final boolean inside = switch (axis) {
                case X -> box.minY <= a && a <= box.maxY && box.minZ <= b && b <= box.maxZ;
                case Y -> box.minX <= a && a <= box.maxX && box.minZ <= b && b <= box.maxZ;
                case Z -> box.minX <= a && a <= box.maxX && box.minY <= b && b <= box.maxY;
            };
            if (inside) {
                return true;
            }
        }
        return false;
    }
}
