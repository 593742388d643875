/*
 * Clears the custom block resource data and the custom block registry when the client's connection
 * handler starts processing a disconnect, so mappings from one server session are not carried into
 * the next.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlockResources;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class MixinCustomBlockConnection {
    /**
     * Because it is injected at the head, the clearing runs before the rest of the disconnect
     * handling.
     */
    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void clearCustomBlockProperties(final DisconnectionDetails details, final CallbackInfo ci) {
        BedrockCustomBlockResources.clear();
        BedrockCustomBlocks.clear();
    }
}
