/*
 * Sign-in stand-in for MinecraftAuth's Realms world (see README): one entry of the Realms list, read from the service's
 * JSON (a missing field reads as empty, 0 or false).
 */
package net.raphimc.minecraftauth.extra.realms.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class RealmsWorld {
    private final JsonObject data;

    public RealmsWorld(final JsonObject data) {
        this.data = data.deepCopy();
    }

    public long getId() {
        return number("id");
    }

    public String getName() {
        return text("name");
    }

    public String getMotd() {
        return text("motd");
    }

    public String getOwnerName() {
        return text("owner");
    }

    /// "OPEN", "CLOSED" or "UNINITIALIZED".
    public String getState() {
        return text("state");
    }

    public boolean isExpired() {
        final JsonElement value = data.get("expired");
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /// The Xbox club of the Realm's stories, 0 when it has none.
    public long getClubId() {
        return number("clubId");
    }

    private String text(final String key) {
        final JsonElement value = data.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private long number(final String key) {
        final JsonElement value = data.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : 0L;
        } catch (final NumberFormatException ignored) {
            return 0L;
        }
    }
}
