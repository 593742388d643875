/*
 * After the client applies a container-contents packet, tells BedrockNativeContainers which
 * container id was filled.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class MixinNativeContainerPresentation {

    @Inject(method = "handleContainerContent", at = @At("RETURN"))
    private void afterContents(
        final ClientboundContainerSetContentPacket packet,
        final CallbackInfo callback
    ) {
        // Injected at RETURN, so the container's items are already updated when contents is
        // called.
        BedrockNativeContainers.contents((ClientPacketListener) (Object) this, packet.containerId());
    }
}
