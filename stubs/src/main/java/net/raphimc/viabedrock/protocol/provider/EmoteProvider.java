/*
 * Replacement of extended ViaBedrock's EmoteProvider, written from the mod's calls: where the translator hands Bedrock
 * emotes: whether the local player is emoting, an emote a player played (its length in ticks and Bedrock emote
 * flags), and the emotes a player has available. This base ignores them; a mod installs its own through
 * ViaBedrock.providers().
 */
package net.raphimc.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.UUID;

public class EmoteProvider {
    public boolean isEmoting(final UserConnection user) {
        return false;
    }

    public void play(final UserConnection user, final UUID player, final UUID emote, final long lengthTicks, final int flags) {
    }

    public void setAvailable(final UserConnection user, final UUID player, final UUID[] emotes) {
    }
}
