/*
 * While a physics replay is running, the client's game mode answers are taken from
 * PhysicalReplayContext.gameMode, which receives the live mode and returns the mode to report.
 * getPlayerMode passes its own result through that mapping.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MultiPlayerGameMode.class)
public abstract class MixinGameModePhysicsReplay {
    @Shadow private GameType localPlayerMode;

    @ModifyReturnValue(method = "getPlayerMode", at = @At("RETURN"))
    private GameType useRecordedGameMode(GameType live) {
        return PhysicalReplayContext.gameMode(live);
    }

    /**
     * The live result is discarded. The answer is recomputed from localPlayerMode through the same
     * mapping, so it matches what getPlayerMode reports.
     */
    @ModifyReturnValue(method = "isSpectator", at = @At("RETURN"))
    private boolean useRecordedSpectatorMode(boolean live) {
        return PhysicalReplayContext.gameMode(localPlayerMode) == GameType.SPECTATOR;
    }
}
