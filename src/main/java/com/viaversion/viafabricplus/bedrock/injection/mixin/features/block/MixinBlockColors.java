/*
 * Turns off tinting for block states that BedrockCustomBlocks maps to a custom block, by answering
 * getTintSources with a single constant tint source. States without a custom block get the
 * original tint sources.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockColors.class)
public abstract class MixinBlockColors {

    /**
     * One shared immutable list reused for every custom block; the constant -1 has all colour bits
     * set, so the tint leaves texture colours as they are.
     */
    @Unique
    private static final List<BlockTintSource> viaFabricPlusBedrock$untinted = List.of(BlockTintSources.constant(-1));

    @Inject(method = "getTintSources", at = @At("HEAD"), cancellable = true)
    private void preserveCarrierColors(
        final BlockState state,
        final CallbackInfoReturnable<List<BlockTintSource>> cir
    ) {
        if (BedrockCustomBlocks.current(state) != null) {
            cir.setReturnValue(viaFabricPlusBedrock$untinted);
        }
    }
}
