/*
 * Runs at the head of onDisconnect, before the original handler. It clears the cartography
 * context, the rendering metadata and the scoreboard images, so data from one connection does not
 * carry over into the next.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;
import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardImages;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class MixinBedrockRenderingConnection {

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void clearNativeMetadata(final DisconnectionDetails details, final CallbackInfo ci) {
        // All three clears run unconditionally on every disconnect, whatever the
        // DisconnectionDetails say.
        BedrockCartographyContext.clear();
        BedrockRenderingMetadata.clear();
        BedrockScoreboardImages.clear();
    }
}
