/*
 * Replacement of extended ViaBedrock's PlayerListStorage, written from the mod's calls: the Bedrock player list of a
 * connection: each listed player's UUID with its actor unique id and name, looked up either way.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerListStorage implements StorableObject {
    private final Map<UUID, Pair<Long, String>> players = new LinkedHashMap<>();

    /// Lists the player, replacing an earlier entry of the UUID.
    public void addPlayer(final UUID uuid, final long uniqueId, final String name) {
        players.put(uuid, new Pair<>(uniqueId, name));
    }

    /// The listed player's actor unique id and name, null when not listed.
    public Pair<Long, String> getPlayer(final UUID uuid) {
        return players.get(uuid);
    }

    /// The UUID and name of the listed player with the actor unique id, null when none.
    public Pair<UUID, String> getPlayer(final long uniqueId) {
        for (final Map.Entry<UUID, Pair<Long, String>> entry : players.entrySet()) {
            if (entry.getValue().key() == uniqueId) {
                return new Pair<>(entry.getKey(), entry.getValue().value());
            }
        }
        return null;
    }
}
