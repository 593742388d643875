/*
 * Stand-in for Minecraft's BlockPos (plain stand-in of the host, see README).
 */
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's BlockPos, this one does not extend Vec3i, and immutable() always builds a
 * fresh copy, where the game returns the same position unless it is mutable.
 */
public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(final Vec3 position) {
        return containing(position.x, position.y, position.z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos offset(final int dx, final int dy, final int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    /// The neighbouring position on the side.
    public BlockPos relative(final Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos immutable() {
        return new BlockPos(x, y, z);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(final int x, final int y, final int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /// This position set to the origin moved by the offset.
        public MutableBlockPos setWithOffset(final BlockPos origin, final int dx, final int dy, final int dz) {
            return set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
        }
    }
}
