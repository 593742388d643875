package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jetbrains.annotations.Nullable;

/// The management side of one Realm on the Bedrock Realms service (the frontend that lists and joins Realms): world options, server settings and region,
/// subscription, packs, the saves (backups) of each slot, and the roles and events of the Realm. Requests are authorized with the account's Realms XSTS
/// token. The paths are the plainest REST layout under the Realm (worlds/{id}/..., per slot worlds/{id}/slot/{n}/...);
/// transfers (pack and world uploads, save downloads) answer {"result": {"uploadUrl"|"downloadUrl", "token"}} for
/// BedrockRealmTransfer.
public final class BedrockRealmHubService {
    /**
     * Every path is resolved against this base through BedrockRealmHttp.resolve.
     */
    private static final URI REALMS = URI.create("https://bedrock.frontendlegacy.realms.minecraft-services.net/");
    private final BedrockAuthManager account;
    private final long realmId;
    /**
     * This is the slot from the last world reply, or 0 while unknown. It is volatile because
     * completions write it from other threads.
     */
    private volatile long activeSlot;

    public BedrockRealmHubService(final BedrockAuthManager account, final long realmId) {
        // Only positive Realm ids are accepted, since the id goes into every path.
        if (realmId <= 0) throw new IllegalArgumentException("Invalid Realm");
        this.account = account;
        this.realmId = realmId;
    }

    /// The Realm: name, motd, activeSlot, slots (each with its options as JSON text), ownerUUID, players.
    public CompletableFuture<JsonObject> world() {
        return send("GET", "worlds/" + realmId, null).thenApply(world -> {
            // The slot is updated only when the reply has activeSlot. A non-numeric value stores
            // 0.
            if (world.has("activeSlot")) activeSlot = BedrockRealmData.number(world, "activeSlot");
            return world;
        });
    }

    /// The Realm's role definitions and the player's role assignments, as BedrockRealmPermissions.resolve reads them:
    /// {"definitions": [{roleName, actions}], "assignments": [{realmId, role, actions}]}.
    public CompletableFuture<JsonObject> roles() {
        return send("GET", "worlds/" + realmId + "/roles", null);
    }

    /// The Realm's events, merged into its stories: {"events": [{id, clubsPostId, timestamp}]}.
    public CompletableFuture<JsonObject> events() {
        return send("GET", "worlds/" + realmId + "/events", null);
    }

    /// Saves the Realm's name and motd with the active slot's options.
    public CompletableFuture<JsonObject> saveWorldOptions(final String name, final String motd, final JsonObject options) {
        // The cached slot saves a world request. Without one, the Realm is fetched first.
        final CompletableFuture<Long> slot = activeSlot > 0 ? CompletableFuture.completedFuture(activeSlot)
                : world().thenApply(world -> BedrockRealmData.number(world, "activeSlot"));
        return slot.thenCompose(active -> {
            final JsonObject description = new JsonObject();
            description.addProperty("name", name);
            description.addProperty("description", motd);
            // The caller's options are copied, so adding slotId leaves them unchanged.
            final JsonObject slotOptions = options.deepCopy();
            slotOptions.addProperty("slotId", active);
            final JsonObject body = new JsonObject();
            body.add("description", description);
            body.add("options", slotOptions);
            return send("POST", "worlds/" + realmId + "/configuration", body);
        });
    }

    /// The server settings: playerCount, renderDistance and simDistance ({current, defaultValue, min, max}) and tier.
    public CompletableFuture<JsonObject> serverSettings() {
        return send("GET", "worlds/" + realmId + "/settings", null);
    }

    /// Sets one server setting (maxPlayers, renderDistance or simDistance).
    public CompletableFuture<JsonObject> setServerLimit(final String setting, final int value) {
        // The setting becomes a JSON key, so only 1 to 64 letters are allowed.
        if (!setting.matches("[A-Za-z]{1,64}")) return invalid("Invalid Realm setting");
        final JsonObject body = new JsonObject();
        body.addProperty(setting, value);
        return send("POST", "worlds/" + realmId + "/settings", body);
    }

    public CompletableFuture<JsonObject> subscription() {
        return send("GET", "subscriptions/" + realmId, null);
    }

    /// The regions to choose from: {"regionDataList": [{"regionName", "serviceQuality"}]}.
    public CompletableFuture<JsonObject> regions() {
        return send("GET", "regions/preferredRegions", null);
    }

    /// Saves the region choice: {"regionSelectionPreference", "preferredRegion"}.
    public CompletableFuture<JsonObject> saveRegion(final JsonObject preference) {
        final JsonObject body = new JsonObject();
        // The preference is copied so later changes by the caller do not reach the request.
        body.add("regionSelectionPreference", preference.deepCopy());
        return send("POST", "worlds/" + realmId + "/configuration", body);
    }

    /// The Realm's packs: {"resourcePacks": [...], "behaviorPacks": [...]}, each {packId, position, subpackIndex,
    /// localization}.
    public CompletableFuture<JsonObject> packs() {
        return send("GET", "worlds/" + realmId + "/packs", null);
    }

    /// Where to upload a pack archive for the slot.
    public CompletableFuture<JsonObject> uploadPacks(final int slot) {
        // Slots are numbered from 1. Zero or negative fails before any request is sent.
        if (slot <= 0) return invalid("Invalid Realm slot");
        return send("POST", slot(slot) + "/packs/upload", null);
    }

    public CompletableFuture<JsonObject> savePacks(final JsonArray resourcePacks, final JsonArray behaviorPacks) {
        final JsonObject body = new JsonObject();
        body.add("resourcePacks", resourcePacks.deepCopy());
        body.add("behaviorPacks", behaviorPacks.deepCopy());
        return send("PUT", "worlds/" + realmId + "/packs", body);
    }

    /// Where to upload a world archive that replaces the slot's world.
    public CompletableFuture<JsonObject> uploadWorld(final int slot) {
        if (slot <= 0) return invalid("Invalid Realm slot");
        return send("POST", slot(slot) + "/upload", null);
    }

    /// Where to download the slot's current world.
    public CompletableFuture<JsonObject> downloadWorld(final int slot) {
        if (slot <= 0) return invalid("Invalid Realm slot");
        return send("GET", slot(slot) + "/download", null);
    }

    /// The slot's saves and storage; read them with BedrockRealmData.saves.
    public CompletableFuture<JsonObject> backups(final int slot) {
        if (slot <= 0) return invalid("Invalid Realm slot");
        return send("GET", slot(slot) + "/backups", null);
    }

    /// The size in bytes of the slot's current world, as a save of it would take.
    public CompletableFuture<Long> currentWorldSize(final int slot) {
        if (slot <= 0) return invalid("Invalid Realm slot");
        return send("GET", slot(slot) + "/size", null).thenApply(response -> {
            final JsonObject result = BedrockRealmData.result(response);
            final JsonElement size = result.get("size");
            // The size must be a non-negative JSON number. A numeric string is refused here,
            // unlike in BedrockRealmData.number.
            if (size == null || !size.isJsonPrimitive() || !size.getAsJsonPrimitive().isNumber() || size.getAsLong() < 0) {
                throw new IllegalStateException("Realms returned no world size");
            }
            return size.getAsLong();
        });
    }

    public CompletableFuture<JsonObject> restoreBackup(final int slot, final String backupId) {
        return backup(slot, backupId, "PUT", "/restore", null);
    }

    public CompletableFuture<JsonObject> downloadBackup(final int slot, final String backupId) {
        return backup(slot, backupId, "GET", "/download", null);
    }

    public CompletableFuture<JsonObject> deleteBackup(final int slot, final String backupId) {
        return backup(slot, backupId, "DELETE", "", null);
    }

    public CompletableFuture<JsonObject> renameBackup(final int slot, final String backupId, final String name) {
        // The name must be non-blank and at most 32 characters.
        if (name.isBlank() || name.length() > 32) return invalid("Enter a save name of up to 32 characters");
        final JsonObject body = new JsonObject();
        body.addProperty("name", name);
        return backup(slot, backupId, "PUT", "", body);
    }

    /// Saves the slot's current world under the name, replacing the chosen manual saves.
    public CompletableFuture<JsonObject> saveBackup(final int slot, final String name, final Set<String> replace) {
        return save(slot, null, name, replace);
    }

    /// Keeps a copy of an automatic save under the name, replacing the chosen manual saves.
    public CompletableFuture<JsonObject> saveAutomaticBackup(
            final int slot, final String sourceId, final String name, final Set<String> replace
    ) {
        if (!validId(sourceId)) return invalid("Invalid save");
        return save(slot, sourceId, name, replace);
    }

    private CompletableFuture<JsonObject> save(
            final int slot, final @Nullable String sourceId, final String name, final Set<String> replace
    ) {
        if (slot <= 0) return invalid("Invalid Realm slot");
        if (name.isBlank() || name.length() > 32) return invalid("Enter a save name of up to 32 characters");
        final JsonObject body = new JsonObject();
        body.addProperty("name", name);
        if (sourceId != null) body.addProperty("sourceBackupId", sourceId);
        final JsonArray replaced = new JsonArray();
        // The ids are sorted so the same set always gives the same body. One bad id fails the
        // whole call before anything is sent.
        for (final String id : replace.stream().sorted().toList()) {
            if (!validId(id)) return invalid("Invalid save");
            replaced.add(id);
        }
        body.add("replaceBackupIds", replaced);
        return send("POST", slot(slot) + "/backups", body);
    }

    private CompletableFuture<JsonObject> backup(
            final int slot, final String backupId, final String method, final String suffix, final @Nullable JsonObject body
    ) {
        if (slot <= 0) return invalid("Invalid Realm slot");
        if (!validId(backupId)) return invalid("Invalid save");
        // The id goes into the path only after validId, which admits no slash, question mark or
        // percent sign.
        return send(method, slot(slot) + "/backups/" + backupId + suffix, body);
    }

    private String slot(final int slot) {
        return "worlds/" + realmId + "/slot/" + slot;
    }

    private static boolean validId(final String id) {
        // An id is 1 to 256 letters, digits or ._:~- characters.
        return id.matches("[A-Za-z0-9._:~-]{1,256}");
    }

    /**
     * Bad arguments come back as failed futures, so callers handle them like network failures.
     */
    private static <T> CompletableFuture<T> invalid(final String message) {
        return CompletableFuture.failedFuture(new IllegalArgumentException(message));
    }

    private CompletableFuture<JsonObject> send(final String method, final String path, final @Nullable JsonObject body) {
        final HttpRequest.Builder request;
        try {
            // A failure to get the Realms token becomes a failed future instead of being thrown.
            request = HttpRequest.newBuilder(BedrockRealmHttp.resolve(REALMS, path))
                    .header("Authorization", account.getRealmsXstsToken().getUpToDate().getAuthorizationHeader())
                    .header("Client-Version", "1.26.51")
                    .header("User-Agent", "MCPE/UWP");
        } catch (final Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        return BedrockRealmHttp.exchange(request, method, body)
                .thenApply(json -> json.isJsonObject() ? json.getAsJsonObject() : new JsonObject());
    }
}
