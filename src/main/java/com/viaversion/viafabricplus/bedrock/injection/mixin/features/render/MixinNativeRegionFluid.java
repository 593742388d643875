/*
 * Lets fluid lookups made through a chunk render region come from BedrockNativeBlocks first, and
 * falls back to the normal region lookup when that returns nothing. The injected head of
 * getFluidState calls bedrock$fluidState, which passes the region's client level and the block
 * coordinates on.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockNativeFluidView;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderSectionRegion.class)
public abstract class MixinNativeRegionFluid implements IBedrockNativeFluidView {
    /**
     * The client level this region was built from, handed to BedrockNativeBlocks on every fluid
     * lookup.
     */
    @Shadow @Final private ClientLevel level;

    @Inject(method = "getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;",
            at = @At("HEAD"),
            cancellable = true)
    private void nativeFluid(BlockPos position, CallbackInfoReturnable<FluidState> state) {
        FluidState nativeState = bedrock$fluidState(position.getX(), position.getY(), position.getZ());
        // A null result means there is no native fluid at this position, so the callback is left
        // alone and vanilla getFluidState runs as usual.
        if (nativeState != null) {
            state.setReturnValue(nativeState);
        }
    }

    @Override
    public FluidState bedrock$fluidState(int x, int y, int z) {
        return BedrockNativeBlocks.fluidState(this.level, x, y, z);
    }
}
