/*
 * Drops every packet sent through a connection while the physics replay context reports that
 * network traffic on that connection is suppressed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class MixinConnectionPhysicsReplay {

    /**
     * The check runs at HEAD and cancels, so nothing in send runs for a suppressed connection. The
     * packet itself is never inspected, so every packet type is dropped alike.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void suppressReplayedPackets(final Packet<?> packet, final CallbackInfo ci) {
        // Replayed physics must not send what the live ticks already sent
        if (PhysicalReplayContext.suppressesNetwork((Connection) (Object) this)) {
            ci.cancel();
        }
    }
}
