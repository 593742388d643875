package com.viaversion.viafabricplus.bedrock.party;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.friends.BedrockXboxError;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jetbrains.annotations.Nullable;

/// The party the account is in, kept as a PlayFab lobby of the Minecraft title: the account signs in to PlayFab with
/// its PlayFab XSTS token (Client/LoginWithXbox), finds the lobby it is a member of (Lobby/FindLobbies), reads it
/// (Lobby/GetLobby) and, as the party's leader (the lobby's owner), publishes the destination as lobby data
/// (Lobby/UpdateLobby) under the keys BedrockPartyDestination.parse reads. The leader's XUID is the owner's when the
/// owner is this account, else the "Xuid" of the owner's member data. A signed-in account's party is looked up
/// without any screen asking for it (see current).
public final class BedrockPartyService {
    /**
     * LoginWithXbox sends this id, and the PLAYFAB host carries the same id, so the two change
     * together.
     */
    private static final String TITLE = "20CA2";
    private static final URI PLAYFAB = URI.create("https://20ca2.playfabapi.com/");
    /**
     * These are all the lobby data keys setDestination writes. Clearing a destination deletes
     * every one of them.
     */
    private static final String[] KEYS = {
            "DestinationType", "DestinationId", "DestinationPort", "DestinationScanText", "Cookie", "Intent"
    };
    /**
     * Requests share this client with a 10 second connect timeout. Each request in post also has
     * its own 15 second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * LOCK guards every static field below. No network call runs while holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * This is the account that entity and party belong to. Only entity changes it, and a change
     * drops the party.
     */
    private static @Nullable BedrockAuthManager account;
    private static @Nullable Entity entity;
    private static @Nullable Party party;
    /**
     * These are the throttle for current: the account last looked up, whether a lookup is in
     * flight, and the System.nanoTime before which it is not repeated.
     */
    private static @Nullable BedrockAuthManager lookedUp;
    private static boolean looking;
    private static long nextLookup;

    private BedrockPartyService() {
    }

    /// The party found by the last refresh of this account, or null. While it knows none for a signed-in account, it
    /// looks the party up by itself: at once for a newly signed-in account, then every 5 seconds (30 after a failure),
    /// the rate BedrockPartyTravel polls a known party at.
    public static @Nullable Party current(final @Nullable BedrockAuthManager active) {
        // The time is only compared with other nanoTime values, never read as a clock time.
        final long now = System.nanoTime();
        synchronized (LOCK) {
            if (active == null) return null;
            // A cached party is returned only for the account it was found for.
            if (active == account && party != null) return party;
            // Only one lookup runs at a time for all accounts. An account other than the last one
            // looked up skips the wait.
            if (looking || active == lookedUp && now < nextLookup) return null;
            looking = true;
            lookedUp = active;
            // The 5 second wait starts when the lookup starts. A failure moves it to 30 seconds
            // after the failure.
            nextLookup = now + TimeUnit.SECONDS.toNanos(5);
        }
        refresh(active).whenComplete((found, error) -> {
            synchronized (LOCK) {
                looking = false;
                // The wait is lengthened only if no other account started a lookup in between.
                if (error != null && lookedUp == active) nextLookup = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            }
        });
        // This call always returns null when it starts a lookup. The party shows up on a later
        // call, once refresh has stored it.
        return null;
    }

    /// Looks up the account's party again; completes with it, or null when the account is in none.
    public static CompletableFuture<@Nullable Party> refresh(final @Nullable BedrockAuthManager active) {
        if (active == null) return CompletableFuture.completedFuture(null);
        return entity(active).thenCompose(self -> {
            final JsonObject pagination = new JsonObject();
            // Only the first lobby the account is a member of is read.
            pagination.addProperty("PageSizeRequested", 1);
            final JsonObject query = new JsonObject();
            query.addProperty("Filter", "lobby/amMember eq 'true'");
            query.add("Pagination", pagination);
            return post(active, "Lobby/FindLobbies", self.token(), query).thenCompose(found -> {
                final JsonArray lobbies = array(found, "Lobbies");
                // A missing, empty or malformed "Lobbies" array gives a blank id, and the result
                // is "not in a party" rather than an error.
                final String id = lobbies.isEmpty() || !lobbies.get(0).isJsonObject() ? ""
                        : text(lobbies.get(0).getAsJsonObject(), "LobbyId");
                if (id.isBlank()) return CompletableFuture.completedFuture(null);
                final JsonObject request = new JsonObject();
                request.addProperty("LobbyId", id);
                return post(active, "Lobby/GetLobby", self.token(), request)
                        .thenApply(lobby -> party(object(lobby, "Lobby"), self, active));
            });
        }).thenApply(found -> {
            synchronized (LOCK) {
                // A refresh that finishes after another account signed in is dropped
                if (account == active) party = found;
            }
            return found;
        });
    }

    /// Publishes where the party's leader plays (null: nowhere) to the account's party.
    public static CompletableFuture<Void> setDestination(
            final @Nullable BedrockAuthManager active, final @Nullable BedrockPartyDestination destination
    ) {
        // This goes through current, so while the party is still unknown (or being looked up) the
        // call fails as not in a party.
        final Party current = current(active);
        if (active == null || current == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("You are not in a party"));
        }
        final JsonObject request = new JsonObject();
        request.addProperty("LobbyId", current.id());
        // A null destination sends only the deletion of all KEYS and writes no data.
        if (destination == null) {
            final JsonArray removed = new JsonArray();
            for (final String key : KEYS) removed.add(key);
            request.add("LobbyDataToDelete", removed);
        } else {
            final JsonObject data = new JsonObject();
            data.addProperty("DestinationType", destination.type().name());
            data.addProperty("DestinationId", destination.id());
            // The port is sent as text, like every other value in the lobby data.
            data.addProperty("DestinationPort", Integer.toString(destination.port()));
            data.addProperty("DestinationScanText", destination.name());
            data.addProperty("Cookie", destination.cookie());
            data.addProperty("Intent", destination.intent().name());
            request.add("LobbyData", data);
        }
        return entity(active).thenCompose(self -> post(active, "Lobby/UpdateLobby", self.token(), request))
                .thenAccept(ignored -> {
                    synchronized (LOCK) {
                        // The cached party is updated only if the account and lobby are still the
                        // ones written to. The leader is kept as it was.
                        if (account == active && party != null && party.id().equals(current.id())) {
                            party = new Party(party.id(), party.leaderXuid(), destination);
                        }
                    }
                });
    }

    /**
     * This fails when the lobby has no id. The leader stays "" when the owner is missing or no
     * member matches it.
     */
    private static Party party(final JsonObject lobby, final Entity self, final BedrockAuthManager active) {
        final String id = text(lobby, "LobbyId");
        if (id.isBlank()) throw new IllegalStateException("The party service returned no party");
        final String owner = text(object(lobby, "Owner"), "Id");
        String leader = "";
        // A blank owner never counts as this account, even if the entity id were blank.
        if (!owner.isBlank() && owner.equals(self.id())) {
            leader = active.getXboxUserProfile().getUpToDate().getId();
        } else {
            // If several members carry the owner's entity id, the last one wins.
            for (final JsonElement element : array(lobby, "Members")) {
                if (!element.isJsonObject()) continue;
                final JsonObject member = element.getAsJsonObject();
                if (owner.equals(text(object(member, "MemberEntity"), "Id"))) {
                    leader = text(object(member, "MemberData"), "Xuid");
                }
            }
        }
        return new Party(id, leader, BedrockPartyDestination.parse(object(lobby, "LobbyData")));
    }

    /// The account's PlayFab entity and its token, signing in again when it is about to expire.
    private static CompletableFuture<Entity> entity(final BedrockAuthManager active) {
        synchronized (LOCK) {
            // A cached token is reused only while more than 300 seconds remain before its expiry.
            if (account == active && entity != null && entity.expires().isAfter(Instant.now().plusSeconds(300))) {
                return CompletableFuture.completedFuture(entity);
            }
        }
        final JsonObject login = new JsonObject();
        login.addProperty("TitleId", TITLE);
        login.addProperty("CreateAccount", true);
        // A failure to get the XSTS token becomes a failed future instead of being thrown to the
        // caller.
        try {
            login.addProperty("XboxToken", active.getPlayFabXstsToken().getUpToDate().getAuthorizationHeader());
        } catch (final Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        return post(active, "Client/LoginWithXbox", null, login).thenApply(response -> {
            final JsonObject token = object(response, "EntityToken");
            final Entity signedIn = new Entity(text(object(token, "Entity"), "Id"), text(token, "EntityToken"),
                    expiry(text(token, "TokenExpiration")));
            if (signedIn.id().isBlank() || signedIn.token().isBlank()) {
                throw new IllegalStateException("The party service returned no sign-in");
            }
            synchronized (LOCK) {
                // Switching accounts drops the previous account's party, so it is never returned
                // for this one.
                if (account != active) {
                    account = active;
                    party = null;
                }
                entity = signedIn;
            }
            return signedIn;
        });
    }

    /**
     * An unreadable expiry is taken as an hour from now, so the token is renewed after about 55
     * minutes (3600 minus the 300 second margin).
     */
    private static Instant expiry(final String text) {
        try {
            return Instant.parse(text);
        } catch (final DateTimeParseException ignored) {
            return Instant.now().plusSeconds(3600);
        }
    }

    /// A PlayFab call: the reply's "data" object, or a BedrockXboxError for any other status.
    private static CompletableFuture<JsonObject> post(
            final BedrockAuthManager active, final String path, final @Nullable String token, final JsonObject body
    ) {
        final HttpRequest.Builder builder = HttpRequest.newBuilder(PLAYFAB.resolve(path))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (token != null) builder.header("X-EntityToken", token);
        return HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                // A 401 drops the stored entity, so the next call signs in again. This happens
                // only when the entity still belongs to this account.
                if (response.statusCode() == 401) {
                    synchronized (LOCK) {
                        if (account == active) entity = null;
                    }
                }
                throw new CompletionException(new BedrockXboxError("The party service", response.statusCode()));
            }
            try {
                final JsonElement json = JsonParser.parseString(response.body());
                if (!json.isJsonObject()) throw new IllegalStateException("The party service returned invalid data");
                // A reply without a "data" object yields an empty object, and the callers then
                // read blanks from it.
                return object(json.getAsJsonObject(), "data");
            } catch (final JsonParseException error) {
                throw new IllegalStateException("The party service returned invalid data", error);
            }
        });
    }

    /**
     * These getters never throw on missing or mistyped members. They fall back to "", a new empty
     * object, or a new empty array.
     */
    private static String text(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static JsonObject object(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /// The party: its lobby id, the leader's XUID ("" when not known) and where the leader plays, if anywhere.
    public record Party(String id, String leaderXuid, @Nullable BedrockPartyDestination destination) {
    }

    private record Entity(String id, String token, Instant expires) {
    }
}
