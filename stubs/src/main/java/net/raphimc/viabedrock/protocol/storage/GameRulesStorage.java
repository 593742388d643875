/*
 * Replacement of ViaBedrock's GameRulesStorage, written from the mod's calls: per connection, the game rules the
 * Bedrock server sent, by name (a Boolean, Integer or Float value as the rule's type is), updated as the server sends
 * them.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class GameRulesStorage implements StorableObject {
    private final Map<String, Object> gameRules = new ConcurrentHashMap<>();

    /// The value of a rule (names are matched ignoring case, as Bedrock does), or null when the server never sent it.
    public Object getGameRule(final String name) {
        return gameRules.get(name.toLowerCase(Locale.ROOT));
    }

    /// Stores a rule the server sent; IllegalArgumentException for a value that is no Boolean, Integer or Float.
    public void setGameRule(final String name, final Object value) {
        Objects.requireNonNull(name);
        if (!(value instanceof Boolean) && !(value instanceof Integer) && !(value instanceof Float)) {
            throw new IllegalArgumentException("Unsupported game rule value " + value);
        }
        gameRules.put(name.toLowerCase(Locale.ROOT), value);
    }
}
