/*
 * Replacement of extended ViaBedrock's EntityTracker, written from the mod's calls: per connection, the local
 * player's Bedrock actor (runtime id, unique id, whether it has spawned), set by the translator when the game starts.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

public final class EntityTracker implements StorableObject {
    private ClientPlayer clientPlayer;

    /// The local player's actor, null before the game started.
    public ClientPlayer getClientPlayer() {
        return clientPlayer;
    }

    public void setClientPlayer(final ClientPlayer clientPlayer) {
        this.clientPlayer = clientPlayer;
    }

    public record ClientPlayer(long runtimeId, long uniqueId, boolean initiallySpawned) {
        public boolean isInitiallySpawned() {
            return initiallySpawned;
        }
    }
}
