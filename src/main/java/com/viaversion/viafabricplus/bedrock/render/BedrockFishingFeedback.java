/*
 * Applies fishing events from the server to the local fishing hook. The work is queued onto the
 * client thread through execute. It then checks that the event still matches the current session
 * and hook, changes the vertical speed on a bite, and spawns the event's particles.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockServerParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.NativeFishingEvent;

public final class BedrockFishingFeedback {
    private BedrockFishingFeedback() {
    }

    public static void accept(final Connection connection, final NativeFishingEvent message) {
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            final ClientPacketListener listener = minecraft.getConnection();
            // The event is dropped if its connection has closed or is no longer the active
            // listener's connection, if there is no level, or if the entity id does not resolve to
            // a live hook with the same UUID. This keeps events from a stale session, or events
            // for a reused entity id, away from the hook.
            if (!connection.isConnected()
                || listener == null
                || listener.getConnection() != connection
                || minecraft.level == null
                || !(minecraft.level.getEntity(message.entityId()) instanceof final FishingHook hook)
                || hook.isRemoved()
                || !message.uuid().equals(hook.getUUID())) {
                return;
            }
            if (message.kind() == NativeFishingEvent.Kind.BITE) {
                final Vec3 velocity = hook.getDeltaMovement();
                // Only a bite changes the velocity, and only its vertical part; the horizontal
                // motion is kept.
                hook.setDeltaMovement(velocity.x(), NativeFishingEvent.verticalVelocity(velocity.y()), velocity.z());
            }
            // Particles are spawned for every kind of event.
            BedrockServerParticles.fishingEvent(hook, message);
        });
    }
}
