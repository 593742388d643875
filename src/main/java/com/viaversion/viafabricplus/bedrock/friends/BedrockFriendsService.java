/*
 * Reads friends, their hosted worlds and the address of one world from Xbox Live services, each as
 * a CompletableFuture. friends() loads followed people and worlds() queries the session directory
 * for activity handles. joinHandle() then resolves one handle through its session document and
 * address(). All three requests go through send(), which adds the XSTS authorization and a
 * contract version, and turns a non-2xx status or a body that is not a JSON object into a failed
 * future. The only shared state is the immutable HttpClient and constants.
 */
package com.viaversion.viafabricplus.bedrock.friends;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmData;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;

/// Friends on Xbox Live and the worlds they host: the people the account follows (people hub, with presence), the
/// Minecraft activity handles of those people in the session directory (the joinable worlds), and resolving a handle
/// to the NetherNet address of the hosting world (the session's SupportedConnections). Requests are authorized with
/// the account's Xbox Live XSTS token.
public final class BedrockFriendsService {
    /**
     * The service config id that worlds() puts in its handle query, so that only handles under
     * this id are returned.
     */
    private static final String SCID = "4fc10100-5f7a-4470-899b-280835760c07";
    private static final URI PEOPLE = URI.create(
            "https://peoplehub.xboxlive.com/users/me/people/social/decoration/presencedetail");
    private static final URI HANDLES = URI.create(
            "https://sessiondirectory.xboxlive.com/handles/query?include=relatedInfo,customProperties");
    /**
     * joinHandle appends a handle id and "/session" to this. Ids are checked against validHandle
     * first, so only letters, digits and hyphens reach the path.
     */
    private static final String HANDLE = "https://sessiondirectory.xboxlive.com/handles/";
    // The session's connection kind for a host reached over NetherNet (WebRTC)
    private static final int NETHERNET_CONNECTION = 3;
    /**
     * One client serves every request. Its 10 second connect timeout is separate from the 15
     * second whole-request timeout that send() sets.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private BedrockFriendsService() {
    }

    /// The people the account follows, online ones first.
    public static CompletableFuture<List<Friend>> friends(final BedrockAuthManager account) {
        return send(account, HttpRequest.newBuilder(PEOPLE).GET(), "5").thenApply(response -> {
            final List<Friend> friends = new ArrayList<>();
            for (final JsonElement element : BedrockRealmData.array(response, "people")) {
                if (!element.isJsonObject()) continue;
                final JsonObject person = element.getAsJsonObject();
                final String xuid = BedrockRealmData.text(person, "xuid");
                // A person whose xuid is not 1 to 20 digits is skipped rather than failing the
                // whole list.
                if (!xuid.matches("[0-9]{1,20}")) continue;
                final String gamertag = BedrockRealmData.text(person, "gamertag");
                final String name = BedrockRealmData.text(person, "displayName");
                friends.add(new Friend(xuid, gamertag, name.isBlank() ? gamertag : name,
                        "Online".equalsIgnoreCase(BedrockRealmData.text(person, "presenceState")), BedrockRealmData.text(person, "presenceText")));
            }
            // Booleans sort false before true, so reversing puts online people first; names then
            // sort ignoring case. Example: offline Bob, online carol and online Alice come out as
            // Alice, carol, Bob.
            friends.sort(Comparator.comparing(Friend::online).reversed()
                    .thenComparing(Friend::name, String.CASE_INSENSITIVE_ORDER));
            return List.copyOf(friends);
        });
    }

    /// The Minecraft worlds hosted by people the account follows, as activity handles; joinable ones first.
    public static CompletableFuture<List<World>> worlds(final BedrockAuthManager account) {
        final String xuid;
        try {
            // Reading the profile can throw. The error is returned as a failed future, so callers
            // see every failure the same way.
            xuid = account.getXboxUserProfile().getUpToDate().getId();
        } catch (final Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        // The query asks for activity handles owned by the "people" moniker of the account's own
        // xuid:
        // {"type":"activity","scid":…,"owners":{"people":{"moniker":"people","monikerXuid":xuid}}}.
        final JsonObject people = new JsonObject();
        people.addProperty("moniker", "people");
        people.addProperty("monikerXuid", xuid);
        final JsonObject owners = new JsonObject();
        owners.add("people", people);
        final JsonObject query = new JsonObject();
        query.addProperty("type", "activity");
        query.addProperty("scid", SCID);
        query.add("owners", owners);
        return send(account, HttpRequest.newBuilder(HANDLES).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(query.toString())), "107").thenApply(response -> {
            final List<World> worlds = new ArrayList<>();
            for (final JsonElement element : BedrockRealmData.array(response, "results")) {
                if (!element.isJsonObject()) continue;
                final JsonObject handle = element.getAsJsonObject();
                final String id = BedrockRealmData.text(handle, "id");
                if (!validHandle(id)) continue;
                final JsonObject info = BedrockRealmData.object(handle, "relatedInfo");
                final JsonObject custom = BedrockRealmData.object(handle, "customProperties");
                // Each count takes the larger of the customProperties and relatedInfo values, cast
                // to int. Example: MemberCount 2 and membersCount 3 give 3 players.
                final int players = (int) Math.max(BedrockRealmData.number(custom, "MemberCount"), BedrockRealmData.number(info, "membersCount"));
                final int max = (int) Math.max(BedrockRealmData.number(custom, "MaxMemberCount"), BedrockRealmData.number(info, "maxMembersCount"));
                // A maximum of zero or less means no limit. Example: 3 of 8 players is joinable, 8
                // of 8 is not, and a closed flag of true makes it unjoinable whatever the counts.
                final boolean open = !flag(info, "closed") && (max <= 0 || players < max);
                worlds.add(new World(id, BedrockRealmData.text(custom, "hostName"),
                        BedrockRealmData.text(custom, "worldName"), BedrockRealmData.text(custom, "version"), players, max, open));
            }
            worlds.sort(Comparator.comparing(World::joinable).reversed()
                    .thenComparing(World::name, String.CASE_INSENSITIVE_ORDER));
            return List.copyOf(worlds);
        });
    }

    /// Resolves an activity handle (a friend's world, or a party's P2P destination) to the address to join.
    public static CompletableFuture<Joined> joinHandle(final BedrockAuthManager account, final String handleId) {
        // The id is checked before it goes into a URI, so a bad id fails the future here instead
        // of making URI.create throw.
        if (!validHandle(handleId)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid world handle"));
        }
        return send(account, HttpRequest.newBuilder(URI.create(HANDLE + handleId + "/session")).GET(), "107")
                .thenApply(session -> {
                    final JsonObject properties = BedrockRealmData.object(session, "properties");
                    // The closed flag is read from properties.system; through flag(), a missing or
                    // non-boolean value counts as open.
                    if (flag(BedrockRealmData.object(properties, "system"), "closed")) {
                        throw new IllegalStateException("This world is not accepting players");
                    }
                    final JsonObject custom = BedrockRealmData.object(properties, "custom");
                    // An IllegalStateException thrown by address() inside thenApply completes the
                    // returned future exceptionally.
                    return new Joined(handleId, BedrockRealmData.text(custom, "worldName"), address(BedrockRealmData.array(custom, "SupportedConnections")));
                });
    }

    static NetherNetAddress address(final JsonArray connections) {
        for (final JsonElement element : connections) {
            if (!element.isJsonObject()) continue;
            final JsonObject connection = element.getAsJsonObject();
            // Only entries whose ConnectionType equals NETHERNET_CONNECTION are considered; any
            // other connection kind is passed over.
            if (BedrockRealmData.number(connection, "ConnectionType") != NETHERNET_CONNECTION) continue;
            String id = BedrockRealmData.text(connection, "NetherNetId");
            // NetherNetId is preferred and WebRTCNetworkId is the fallback when it is blank. The
            // first entry whose id is 1 to 20 digits wins, and a non-numeric id moves on to the
            // next entry.
            if (id.isBlank()) id = BedrockRealmData.text(connection, "WebRTCNetworkId");
            if (id.matches("[0-9]{1,20}")) return new NetherNetAddress(id);
        }
        // Reached when no entry qualifies, including an empty array.
        throw new IllegalStateException("This world cannot be joined from Java Edition");
    }

    private static boolean validHandle(final String id) {
        return id.matches("[A-Za-z0-9-]{1,64}");
    }

    private static CompletableFuture<JsonObject> send(
            final BedrockAuthManager account, final HttpRequest.Builder builder, final String contract
    ) {
        final HttpRequest request;
        try {
            // Building the request fetches the XSTS token, which can throw, so it sits in the try
            // and any error becomes a failed future.
            request = builder.timeout(Duration.ofSeconds(15))
                    .header("Authorization", account.getXboxLiveXstsToken().getUpToDate().getAuthorizationHeader())
                    .header("x-xbl-contract-version", contract)
                    .header("Accept", "application/json")
                    .header("Accept-Language", Locale.getDefault().toLanguageTag())
                    .build();
        } catch (final Exception error) {
            return CompletableFuture.failedFuture(error);
        }
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                // The status error is carried as the cause of a CompletionException, the form in
                // which the future completes exceptionally.
                throw new CompletionException(new BedrockXboxError("Xbox Live", response.statusCode()));
            }
            try {
                final JsonElement json = JsonParser.parseString(response.body());
                // Valid JSON that is not an object, such as an array or a bare string, is rejected
                // with the same message as unparseable text.
                if (!json.isJsonObject()) throw new IllegalStateException("Xbox Live returned invalid data");
                return json.getAsJsonObject();
            } catch (final JsonParseException error) {
                throw new IllegalStateException("Xbox Live returned invalid data", error);
            }
        });
    }

    private static boolean flag(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        // Only a JSON boolean true counts. The string "true", the number 1 or a missing key all
        // read as false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    /// A followed person: online when their presence is Online; status is their presence text.
    public record Friend(String xuid, String gamertag, String name, boolean online, String status) {
    }

    /// A world hosted by a followed person, joinable while open and not full.
    public record World(String handleId, String host, String name, String version, int players, int maxPlayers,
                        boolean joinable) {
    }

    /// A resolved handle: the world's name and the NetherNet address to hand to BedrockConnectionUtil.connectNetherNet.
    public record Joined(String handleId, String name, NetherNetAddress address) {
    }
}
