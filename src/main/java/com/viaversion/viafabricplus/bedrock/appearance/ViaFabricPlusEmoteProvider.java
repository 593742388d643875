/*
 * Connects ViaBedrock's emote callbacks to the client's emote playback, moving play and
 * availability updates onto Minecraft's client thread.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.raphimc.viabedrock.protocol.provider.EmoteProvider;

/// Hands Bedrock emote events to Minecraft's client thread.
public final class ViaFabricPlusEmoteProvider extends EmoteProvider {
    @Override
    public boolean isEmoting(final UserConnection user) {
        // Answered on the calling thread, with no hand-off to the client thread.
        return BedrockEmotePlayback.isLocalEmoting(user);
    }

    @Override
    public void play(
            final UserConnection user,
            final UUID player,
            final UUID emote,
            final long lengthTicks,
            final int flags
    ) {
        // Queued on the client thread, so this returns before the emote is received.
        Minecraft.getInstance().execute(() -> BedrockEmotePlayback.receive(
                user,
                player,
                emote,
                lengthTicks,
                flags
        ));
    }

    @Override
    public void setAvailable(final UserConnection user, final UUID player, final UUID[] emotes) {
        // The array is cloned before queuing, so changes the caller makes to it afterwards cannot
        // reach the deferred task.
        final UUID[] copy = emotes.clone();
        Minecraft.getInstance().execute(() -> BedrockEmotePlayback.available(user, player, copy));
    }
}
