/*
 * Ties Bedrock appearance state to the client lifecycle. Each client tick advances emote playback
 * and, while a level is loaded and the game is not paused, actor state. Switching to no level
 * clears skins, custom entity render data and actor state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.bedrock.render.CustomEntityRenderStore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinMinecraftSkinLifecycle {

    @Inject(method = "tick", at = @At("TAIL"))
    private void tickBedrockEmotes(final CallbackInfo ci) {
        // Emote playback ticks every client tick, even with no level or while paused.
        BedrockEmotePlayback.tick();
        final Minecraft client = (Minecraft) (Object) this;
        // Actor state only advances while in a level and unpaused, so its timing freezes during
        // pauses.
        if (client.level != null && !client.isPaused()) BedrockActorState.tick();
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void clearBedrockSkinsOnDisconnect(final ClientLevel level, final CallbackInfo ci) {
        // A null level marks leaving the world. The stores are cleared before setLevel runs, while
        // a switch between two levels keeps them.
        if (level == null) {
            BedrockPlayerSkins.clear();
            CustomEntityRenderStore.clear();
            BedrockActorState.clear();
        }
    }
}
