/*
 * Clears the stored cartography context whenever the server closes a container, so a state kept
 * for that window is not used for a later menu.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class MixinCartographyPacketListener {
    @Inject(method = "handleContainerClose", at = @At("TAIL"))
    private void clearCartography(final ClientboundContainerClosePacket packet, final CallbackInfo ci) {
        // This runs at the tail of the vanilla close handling and clears the context whatever the
        // closed container's id.
        BedrockCartographyContext.clear();
    }
}
