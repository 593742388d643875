/*
 * Resolves the fluid state to render at a position, preferring the native fluid state over the
 * caller's fallback.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockNativeFluidView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

public final class BedrockFluidRendering {
    private BedrockFluidRendering() {
    }

    public static FluidState fluid(final BlockGetter level, final BlockPos position, final FluidState fallback) {
        // Unpacks the position and delegates to the coordinate overload.
        return fluid(level, position.getX(), position.getY(), position.getZ(), fallback);
    }

    public static FluidState fluid(final BlockGetter level, final int x, final int y, final int z, final FluidState fallback) {
        final FluidState nativeFluid;
        // The view interface is checked before Level, so a level that implements it uses its own
        // lookup. Other getters always get the fallback.
        if (level instanceof final IBedrockNativeFluidView view) {
            nativeFluid = view.bedrock$fluidState(x, y, z);
        } else if (level instanceof final Level world) {
            nativeFluid = BedrockNativeBlocks.fluidState(world, x, y, z);
        } else {
            nativeFluid = null;
        }
        // A null from either lookup means the caller's fallback is returned unchanged.
        return nativeFluid != null ? nativeFluid : fallback;
    }
}
