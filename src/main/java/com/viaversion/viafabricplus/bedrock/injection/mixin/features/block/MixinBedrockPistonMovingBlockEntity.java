/*
 * Holds back piston motion logic on Bedrock: ticking of a BedrockMovingPistonBlockEntity is
 * skipped while it reports awaitingData, and pushing of collided and stuck entities is skipped in
 * the client level during a Bedrock connection. Both hooks cancel the vanilla static methods at
 * HEAD, so none of the original body runs when the condition holds.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockMovingPistonBlockEntity;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PistonMovingBlockEntity.class)
public abstract class MixinBedrockPistonMovingBlockEntity {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private static void awaitNativeMovingBlockData(final Level level, final BlockPos pos, final BlockState state, final PistonMovingBlockEntity blockEntity, final CallbackInfo ci) {
        // Once awaitingData turns false, ticks run normally; plain PistonMovingBlockEntity
        // instances are never affected.
        if (blockEntity instanceof BedrockMovingPistonBlockEntity bedrockBlockEntity && bedrockBlockEntity.awaitingData()) {
            ci.cancel();
        }
    }

    @Inject(method = {"moveCollidedEntities", "moveStuckEntities"}, at = @At("HEAD"), cancellable = true)
    private static void keepNativeActorMotion(final Level level, final BlockPos pos, final float progress, final PistonMovingBlockEntity blockEntity, final CallbackInfo ci) {
        // The isClientSide check limits this to the client level; a level that is not client-side
        // keeps moving entities even during a Bedrock connection.
        if (level.isClientSide() && BedrockInputPermissions.isBedrockConnection()) {
            ci.cancel();
        }
    }
}
