/*
 * Clears the stored Bedrock input permissions on every disconnect, so the next connection does not
 * start with the previous server's restrictions.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class MixinInputPermissionConnection {
    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void clearPermissions(final DisconnectionDetails details, final CallbackInfo ci) {
        // This runs at the head of onDisconnect, before vanilla handling, and on every connection,
        // including non-Bedrock ones.
        BedrockInputPermissions.clear();
    }
}
