/*
 * Works out what a user may do on a realm from its JSON data. Ownership comes from the world's
 * owner id. Roles come from the world's player list and from assignments whose realm id matches.
 * Actions are those granted directly by those assignments plus those of role definitions whose
 * name matches a held role. allows then answers checks, and an owner passes every one.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public record BedrockRealmPermissions(boolean owner, Set<String> actions) {

    /**
     * Set.copyOf makes the set immutable, so later changes to the caller's set do not reach the
     * record; it throws on a null set or null elements.
     */
    public BedrockRealmPermissions {
        actions = Set.copyOf(actions);
    }

    public boolean allows(String action) {
        if (owner) return true;
        // A granted action covers itself and anything nested under it after a colon: granting
        // "world" allows "world" and "world:edit" but not "worldedit".
        return actions.stream().anyMatch(granted -> action.equals(granted) || action.startsWith(granted + ":"));
    }

    public static BedrockRealmPermissions resolve(
        long realmId,
        String userId,
        JsonObject world,
        JsonArray definitions,
        JsonArray assignments
    ) {
        // A blank userId is never the owner, so a world without ownerUUID, which text turns into
        // "", cannot make an empty id match.
        final boolean owner = !userId.isBlank() && userId.equals(text(world, "ownerUUID"));
        final Set<String> roles = new HashSet<>();
        final Set<String> actions = new HashSet<>();

        for (JsonElement element : array(world, "players")) {
            if (!(element instanceof JsonObject player)) continue;
            if (userId.equals(text(player, "uuid")) && !text(player, "role").isBlank()) {
                roles.add(text(player, "role"));
            }
        }
        for (JsonElement element : assignments) {
            if (!(element instanceof JsonObject assignment)) continue;
            // The realm id is compared as decimal text: 42 matches "42", and a numeric JSON 42
            // also reads as "42", but "042" does not match.
            if (!Long.toString(realmId).equals(text(assignment, "realmId"))) continue;
            // A missing role adds "", which still stops the "Player" fallback and matches only
            // definitions whose roleName is missing or blank.
            roles.add(text(assignment, "role"));
            for (JsonElement action : array(assignment, "actions")) {
                if (action.isJsonPrimitive()) actions.add(action.getAsString());
            }
        }
        if (roles.isEmpty()) roles.add("Player");

        for (JsonElement element : definitions) {
            if (!(element instanceof JsonObject definition)) continue;
            // Role names match case-insensitively, so a held role "player" picks up a definition
            // named "Player".
            if (roles.stream().noneMatch(role -> role.equalsIgnoreCase(text(definition, "roleName")))) continue;
            for (JsonElement action : array(definition, "actions")) {
                if (action.isJsonPrimitive()) actions.add(action.getAsString());
            }
        }
        return new BedrockRealmPermissions(owner, actions);
    }

    /**
     * Returns "" for a missing or non-primitive value, so callers never see null.
     */
    private static String text(JsonObject object, String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static JsonArray array(JsonObject object, String key) {
        final JsonElement value = object.get(key);
        // Falls back to a new empty array, so loops over a missing or mistyped key simply do
        // nothing.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
