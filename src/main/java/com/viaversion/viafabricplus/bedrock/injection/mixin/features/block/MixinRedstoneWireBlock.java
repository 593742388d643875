/*
 * Stops redstone wire from spawning its ambient particles while its state is mapped to a Bedrock
 * custom block, so the particles are not drawn over the custom block's appearance.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RedstoneWireBlock.class)
public abstract class MixinRedstoneWireBlock {
    @Inject(
        method = "animateTick",
        at = @At("HEAD"),
        cancellable = true
    )
    private void suppressCarrierParticles(
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final RandomSource random,
        final CallbackInfo ci
    ) {
        // Unmapped wire states reach the vanilla body and keep their particles; the mapping is
        // checked again on every animation tick.
        if (BedrockCustomBlocks.current(state) != null) ci.cancel();
    }
}
