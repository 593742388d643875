/*
 * Replaces vanilla body-yaw smoothing for remote players that have a BedrockActorState snapshot.
 * The body rotation is computed by BedrockPlayerBodyRotation instead.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerBodyRotation;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityBodyRotation {

    @Inject(method = "tickHeadTurn", at = @At("HEAD"), cancellable = true)
    private void nativePlayerBodyRotation(final float target, final CallbackInfo ci) {
        // The local player, other living entities and remote players without a snapshot all fall
        // through to the vanilla tickHeadTurn.
        if ((Object) this instanceof RemotePlayer player && BedrockActorState.state(player.getUUID()) != null) {
            player.yBodyRot = BedrockPlayerBodyRotation.tick(
                player.yBodyRot,
                player.getYRot(),
                (float) player.getX() - (float) player.xo,
                (float) player.getZ() - (float) player.zo,
                player.getSwingAnimation(1f) > 0f,
                player.isPassenger()
            );
            // Cancelling is required; otherwise the vanilla logic would run next and overwrite the
            // yBodyRot just set. Any swing progress above 0 counts as swinging.
            ci.cancel();
        }
    }
}
