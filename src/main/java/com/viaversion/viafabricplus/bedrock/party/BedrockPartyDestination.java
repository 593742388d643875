/*
 * Describes where a Bedrock party is headed: a target type, id, port, display name, cookie and
 * join intent, checked when built and read from a party lobby JSON object. `parse` reads each
 * field through `string` and then calls the validating constructor. Any invalid value makes
 * `parse` return null instead of throwing, so callers only ever see accepted destinations.
 */
package com.viaversion.viafabricplus.bedrock.party;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public record BedrockPartyDestination(Type type, String id, int port, String name, String cookie, Intent intent) {

    /**
     * Rejects blank or over-long ids and ports outside 0–65535. Realm ids must be 1–19 digits and
     * above zero, so "0" and "abc" fail. A 19-digit id above the long maximum makes Long.parseLong
     * throw NumberFormatException, which `parse` also catches.
     */
    public BedrockPartyDestination {
        if (id.isBlank() || id.length() > 2048 || port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid party destination");
        }
        if (type == Type.Realm && (!id.matches("[0-9]{1,19}") || Long.parseLong(id) <= 0)) {
            throw new IllegalArgumentException("Invalid Realm destination");
        }
        if (type == Type.External && port == 0) {
            throw new IllegalArgumentException("Missing server port");
        }
    }

    /**
     * Compares only type, id, port and cookie. Name and intent are ignored, so a destination whose
     * intent changed still counts as the same target.
     */
    public boolean sameTarget(@Nullable BedrockPartyDestination other) {
        return other != null
                && this.type == other.type
                && this.id.equals(other.id)
                && this.port == other.port
                && this.cookie.equals(other.cookie);
    }

    /**
     * A blank port becomes 0, which an External destination rejects. A blank intent falls back to
     * Notify. An unknown type or intent name, or a non-numeric port, throws
     * IllegalArgumentException, and that gives null.
     */
    public static @Nullable BedrockPartyDestination parse(JsonObject lobby) {
        try {
            final var type = Type.valueOf(string(lobby, "DestinationType"));
            final var intent = string(lobby, "Intent");
            final var port = string(lobby, "DestinationPort");
            return new BedrockPartyDestination(
                    type,
                    string(lobby, "DestinationId"),
                    port.isBlank() ? 0 : Integer.parseInt(port),
                    string(lobby, "DestinationScanText"),
                    string(lobby, "Cookie"),
                    intent.isBlank() ? Intent.Notify : Intent.valueOf(intent)
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Missing keys and non-primitive values, including JSON null, read as "". This lets absent
     * fields reach the blank checks in `parse`.
     */
    private static String string(JsonObject data, String key) {
        return data.has(key) && data.get(key).isJsonPrimitive() ? data.get(key).getAsString() : "";
    }

    public enum Type {
        Realm,
        External,
        P2P,
        Gathering
    }

    public enum Intent {
        Notify,
        OptIn,
        OptOut
    }
}
