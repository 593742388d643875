/*
 * Casts a ray against block outlines and source fluids only, and returns the block hit only when
 * it lands on a water or lava source; every other outcome gives null.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

public final class BedrockBucketInteraction {
    private BedrockBucketInteraction() {
    }

    public static @Nullable BlockHitResult sourceHit(BlockGetter level, Vec3 start, Vec3 end, CollisionContext context) {
        // SOURCE_ONLY lets the ray stop on source fluid, while OUTLINE lets a solid block stop it
        // first.
        var hit = level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, context));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        FluidState fluid = level.getFluidState(hit.getBlockPos());
        // The hit can land on a block with no fluid, so the fluid is checked again, and flowing or
        // other fluids give null.
        return fluid.isSource() && (fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.LAVA) ? hit : null;
    }
}
