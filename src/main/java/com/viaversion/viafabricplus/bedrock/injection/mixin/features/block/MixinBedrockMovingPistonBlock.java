/*
 * Lets MovingPistonBlock produce a BedrockMovingPistonBlockEntity while connected to Bedrock,
 * filling in a block entity when the original newBlockEntity returned none.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockMovingPistonBlockEntity;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MovingPistonBlock.class)
public abstract class MixinBedrockMovingPistonBlock {

    @Inject(method = "newBlockEntity", at = @At("RETURN"), cancellable = true)
    private void createNativeMovingBlock(final BlockPos pos, final BlockState state, final CallbackInfoReturnable<BlockEntity> cir) {
        // Injected at RETURN so the vanilla result is kept whenever it is non-null; only a null
        // result is replaced, and only on a Bedrock connection, so other connections keep whatever
        // vanilla returned.
        if (cir.getReturnValue() == null && BedrockInputPermissions.isBedrockConnection()) {
            cir.setReturnValue(new BedrockMovingPistonBlockEntity(pos, state));
        }
    }
}
