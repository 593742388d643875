/*
 * Replacement of extended ViaBedrock's EntityTracker, written from the mod's calls: stored in its connection, the local
 * player's Bedrock actor (runtime id, unique id, the Java UUID it is shown under, whether it has spawned), set by the
 * translator when the game starts, and the other actors it tracks by runtime id.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.raphimc.viabedrock.api.model.entity.Entity;

public final class EntityTracker extends StoredObject {
    private final Map<Long, Entity> entities = new ConcurrentHashMap<>();
    private ClientPlayer clientPlayer;

    public EntityTracker(final UserConnection user) {
        super(user);
    }

    /// Tracks the actor under its runtime id (replacing one with the same id).
    public void addEntity(final Entity entity) {
        entities.put(entity.runtimeId(), entity);
    }

    public void removeEntity(final Entity entity) {
        entities.remove(entity.runtimeId(), entity);
    }

    /// The tracked actor with that runtime id, null when none.
    public Entity getEntityByRid(final long runtimeId) {
        return entities.get(runtimeId);
    }

    /// The local player's actor, null before the game started.
    public ClientPlayer getClientPlayer() {
        return clientPlayer;
    }

    public void setClientPlayer(final ClientPlayer clientPlayer) {
        this.clientPlayer = clientPlayer;
    }

    public record ClientPlayer(long runtimeId, long uniqueId, UUID javaUuid, boolean initiallySpawned) {
        public boolean isInitiallySpawned() {
            return initiallySpawned;
        }
    }
}
