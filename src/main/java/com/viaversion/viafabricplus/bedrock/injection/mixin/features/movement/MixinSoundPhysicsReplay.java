/*
 * Cancels SoundManager.play at its head while PhysicalReplayContext reports a replay, returning
 * NOT_STARTED, so physics reruns produce no audio.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundManager.class)
public abstract class MixinSoundPhysicsReplay {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void avoidReplayingSound(final SoundInstance sound, final CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        // Outside a replay nothing is set, and the call continues to vanilla play unchanged.
        if (PhysicalReplayContext.replaying()) {
            cir.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        }
    }
}
