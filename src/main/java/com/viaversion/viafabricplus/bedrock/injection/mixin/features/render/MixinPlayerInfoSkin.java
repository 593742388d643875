/*
 * Replaces the skin a PlayerInfo reports with what BedrockPlayerSkins.skin returns for the profile
 * id, given the vanilla skin, so that helper decides whether to keep it or swap it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerInfo.class)
public abstract class MixinPlayerInfoSkin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void nativeProfileSkin(CallbackInfoReturnable<PlayerSkin> callback) {
        // Runs at RETURN, so the vanilla skin is already computed and can be passed in as the
        // fallback.
        callback.setReturnValue(BedrockPlayerSkins.skin(
                ((PlayerInfo) (Object) this).getProfile().id(),
                callback.getReturnValue()
        ));
    }
}
