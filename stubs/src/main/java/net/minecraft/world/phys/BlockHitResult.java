/*
 * Stand-in for Minecraft's BlockHitResult (plain stand-in of the host, see README): a ray's hit on a block face, or
 * its miss at the ray's end.
 */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(final Vec3 location, final Direction direction, final BlockPos blockPos, final boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    private BlockHitResult(final boolean miss, final Vec3 location, final Direction direction, final BlockPos blockPos,
                           final boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(final Vec3 location, final Direction direction, final BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos, false);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /// The face the ray entered through.
    public Direction getDirection() {
        return direction;
    }

    public boolean isInside() {
        return inside;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
