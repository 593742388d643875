/*
 * Makes getGameTime return the time that PhysicalReplayContext holds for a Level, when it holds
 * one, in place of the level's live clock.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelAccessor.class)
public interface MixinLevelPhysicsReplay {

    @Inject(method = "getGameTime", at = @At("HEAD"), cancellable = true)
    private void useRecordedPhysicalTime(CallbackInfoReturnable<Long> cir) {
        // LevelAccessor is an interface that non-Level types also implement; those always keep the
        // vanilla result.
        if (this instanceof Level level) {
            final Long time = PhysicalReplayContext.gameTime(level);
            // A null time leaves the callback uncancelled, so the vanilla getGameTime body runs.
            if (time != null) cir.setReturnValue(time);
        }
    }

}
