package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Bedrock's swimming rules for the local player: when swimming may start, stay on at the surface, rise, and when a
/// jump in liquid is ignored.
public final class BedrockFluidPhysics {
    /// Highest look direction (y of the unit look vector) that keeps a swimmer swimming with the head out of water;
    /// looking above the horizon ends it.
    private static final double SURFACE_LOOK_Y = 0.0D;
    /// Look direction below which a player at the surface dives, i.e. may start swimming.
    private static final double DIVE_LOOK_Y = -0.2D;

    private BedrockFluidPhysics() {
    }

    /// Whether a swimmer whose head left the water keeps swimming: only while not looking above the horizon.
    public static boolean canRemainSwimmingAtSurface(final Vec3 look) {
        final double length = look.length();
        // A zero look vector counts as level, which avoids dividing by zero. Otherwise the look is
        // normalised first, so only its angle matters.
        return length == 0.0D || look.y / length <= SURFACE_LOOK_Y;
    }

    /// The block right above the one holding the centre of the box.
    public static BlockPos aboveBodyCenter(final AABB box) {
        // Example: a box from y 60 to 61.8 has its centre at 60.9. Adding 1 gives 61.9, which is
        // the block at y 61.
        return BlockPos.containing(
                (box.minX + box.maxX) * 0.5D,
                (box.minY + box.maxY) * 0.5D + 1.0D,
                (box.minZ + box.maxZ) * 0.5D
        );
    }

    /// Whether swimming may start: always while the eyes are not in air; with the eyes in air only when the block
    /// above the body centre is not air or the player dives (looks down steeply enough).
    public static boolean canStartSwimming(final double lookY, final boolean breathingInAir, final boolean airAbove) {
        return !breathingInAir || !airAbove || lookY < DIVE_LOOK_Y;
    }

    /// Whether the eye position is inside water, below the water's surface in its block.
    public static boolean isHeadInWater(final Level level, final Vec3 eye) {
        final BlockPos position = BlockPos.containing(eye.x, eye.y, eye.z);
        final FluidState fluid = level.getFluidState(position);
        // The fluid height is the surface within its block. Example: an eye at y 70.95, in a block
        // at y 70 whose water reaches 0.9, is not in water.
        return fluid.is(FluidTags.WATER) && eye.y < position.getY() + fluid.getHeight(level, position);
    }

    /// Whether a jump in liquid is ignored: while the head is in water and the swimming blend has not yet reached the
    /// pose of the current state (rising to 1 while swimming, falling to 0 otherwise).
    public static boolean shouldSuppressLiquidJump(final float swimAmount, final boolean swimming, final boolean headInWater) {
        // A jump is ignored while the blend is still moving toward the current state. Once the
        // blend reaches 1 or 0, jumps count again.
        final boolean transition = swimming ? swimAmount < 1.0F : swimAmount > 0.0F;
        return headInWater && transition;
    }

    /// Whether a swimmer's vertical motion is stopped: when the eyes are out of the liquid and the player looks above
    /// the horizon, so swimming cannot lift the player out of the water.
    public static boolean shouldCapSwimming(final double lookY, final boolean breathingInLiquid) {
        return !breathingInLiquid && lookY > SURFACE_LOOK_Y;
    }
}
