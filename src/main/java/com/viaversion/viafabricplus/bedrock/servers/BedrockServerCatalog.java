/*
 * Loads the Bedrock server catalog, player counts and join addresses from a gatherings web
 * service, each as an async task that wraps any failure in IllegalStateException. Every request
 * first resolves the service base URI through a discovery lookup, cached after its first success,
 * and then attaches the account's session authorization. Responses must be 2xx JSON objects. The
 * catalog parser reads fields through null-tolerant helpers and skips malformed items rather than
 * failing.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.bedrock.model.MinecraftSession;

import org.jetbrains.annotations.Nullable;

public final class BedrockServerCatalog {
    private BedrockServerCatalog() {}

    public static CompletableFuture<List<Server>> load(BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var query = new JsonObject();
                query.addProperty("count", true);
                query.addProperty("filter", FILTER);
                query.addProperty("orderBy", "startDate desc");
                query.addProperty("scid", SCID);
                query.addProperty("select", "images");
                // Asks for at most 75 entries, newest start date first.
                query.addProperty("top", 75);
                return parse(request(authorized(service().resolve(SEARCH_PATH), account).timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json").header("Accept", "application/json").header("Accept-Language", Locale.getDefault().toLanguageTag()).POST(HttpRequest.BodyPublishers.ofString(query.toString())).build()));
            } catch (Exception exception) {
                throw new IllegalStateException("Could not load Bedrock servers", exception);
            }
        });
    }

    public static CompletableFuture<Map<String, Integer>> playerCounts(BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var response = request(authorized(service().resolve(PLAYER_COUNT_PATH), account).timeout(Duration.ofSeconds(15)).GET().build());
                var entries = array(response, "result");
                // A missing result array fails the whole call. Non-object entries and ones without
                // an experience id are skipped, and a repeated id keeps the last count.
                if (entries == null) {
                    throw new IOException("Bedrock player counts response has no entries");
                }
                var counts = new HashMap<String, Integer>();
                for (var element : entries) {
                    if (!element.isJsonObject()) continue;
                    var entry = element.getAsJsonObject();
                    var experienceId = string(entry, "experienceId");
                    if (!experienceId.isBlank()) {
                        counts.put(experienceId, number(entry, "playerCount", 0));
                    }
                }
                return Map.copyOf(counts);
            } catch (Exception exception) {
                throw new IllegalStateException("Could not load Bedrock player counts", exception);
            }
        });
    }

    public static CompletableFuture<JoinAddress> join(BedrockAuthManager account, Server server) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                var payload = new JsonObject();
                payload.addProperty("experienceId", server.experienceId());
                var response = request(authorized(service().resolve(JOIN_PATH), account).timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build());
                var result = object(response, "result");
                var host = string(result, "ipV4Address");
                // number needs a non-null object, so a missing result yields port 0. The range
                // check below rejects that, along with a blank host.
                var port = result == null ? 0 : number(result, "port", 0);
                if (host.isBlank() || port < 1 || port > 0xFFFF) {
                    throw new IOException("Bedrock experience returned no usable server address");
                }
                return new JoinAddress(host, port, string(result, "networkProtocol"));
            } catch (Exception exception) {
                throw new IllegalStateException("Could not join Bedrock experience", exception);
            }
        });
    }

    private static URI service() throws IOException, InterruptedException {
        var cached = serviceUri;
        // Until a lookup succeeds, every call queries discovery again. Concurrent first calls may
        // each do the lookup, and failures are never cached.
        if (cached != null) return cached;
        var response = request(HttpRequest.newBuilder(DISCOVERY).timeout(Duration.ofSeconds(15)).GET().build());
        // A missing level in the nested path turns into null, so string returns "" and URI.create
        // builds an empty URI that fails the scheme check below.
        var gatherings = object(object(object(response, "result"), "serviceEnvironments"), "gatherings");
        var uri = URI.create(string(object(gatherings, "prod"), "serviceUri"));
        var host = uri.getHost();
        // Only an https URI whose host lies in the expected service domain is accepted and cached.
        if (!"https".equals(uri.getScheme()) || host == null || !host.endsWith(".minecraft-services.net")) {
            throw new IOException("Discovery returned an unexpected Bedrock gatherings service");
        }
        serviceUri = uri;
        return uri;
    }

    private static HttpRequest.Builder authorized(URI uri, BedrockAuthManager account) throws Exception {
        // The session header is taken from the account's current Minecraft session each time a
        // request is built.
        MinecraftSession session = account.getMinecraftSession().getUpToDate();
        return HttpRequest.newBuilder(uri).header("Authorization", session.getAuthorizationHeader()).header("Client-Version", "1.26.51").header("User-Agent", "libhttpclient/1.0.0.0");
    }

    private static JsonObject request(HttpRequest request) throws IOException, InterruptedException {
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200..299 fails, and the body must parse to a JSON object. A syntax
        // error surfaces from the JSON parser and is wrapped by the calling task.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Bedrock catalog returned HTTP " + response.statusCode());
        }
        var root = JsonParser.parseString(response.body());
        if (!root.isJsonObject()) {
            throw new IOException("Bedrock catalog returned invalid JSON");
        }
        return root.getAsJsonObject();
    }

    static List<Server> parse(JsonObject root) throws IOException {
        var items = array(object(root, "data"), "Items");
        if (items == null) {
            throw new IOException("Bedrock catalog response has no server items");
        }
        var servers = new ArrayList<Server>();
        for (var element : items) {
            if (!element.isJsonObject()) continue;
            var item = element.getAsJsonObject();
            var properties = object(item, "DisplayProperties");
            var id = string(item, "Id");
            var name = localized(object(item, "Title"));
            // Items lacking an id, a localized title or a DisplayProperties object are dropped
            // silently.
            if (id.isBlank() || name.isBlank() || properties == null) continue;
            var images = new HashMap<String, String>();
            var imageArray = array(item, "Images");
            if (imageArray != null) {
                for (var imageElement : imageArray) {
                    if (imageElement.isJsonObject()) {
                        var image = imageElement.getAsJsonObject();
                        // Image tags are lower-cased and the first URL per tag wins, so activity
                        // image tags match regardless of case.
                        images.putIfAbsent(string(image, "Tag").toLowerCase(Locale.ROOT), string(image, "Url"));
                    }
                }
            }
            var activities = new ArrayList<Activity>();
            var games = array(properties, "availableGames");
            if (games != null) {
                for (var gameElement : games) {
                    if (gameElement.isJsonObject()) {
                        var game = gameElement.getAsJsonObject();
                        // An activity whose image tag matches no image gets an empty URL.
                        activities.add(new Activity(string(game, "title"), string(game, "subtitle"), string(game, "description"), images.getOrDefault(string(game, "imageTag").toLowerCase(Locale.ROOT), "")));
                    }
                }
            }
            // experienceId falls back to the item id and the port defaults to 19132. An item
            // counts as featured exactly when it has a numeric rank, and the icon prefers the icon
            // tag, then thumbnail.
            servers.add(new Server(
                id,
                string(properties, "experienceId").isBlank() ? id : string(properties, "experienceId"),
                name,
                localized(object(item, "Description")),
                string(properties, "creatorName"),
                string(properties, "url"),
                number(properties, "port", 19132),
                properties.has("rank") && properties.get("rank").isJsonPrimitive() && properties.get("rank").getAsJsonPrimitive().isNumber(),
                properties.has("rank") && properties.get("rank").isJsonPrimitive() && properties.get("rank").getAsJsonPrimitive().isNumber() ? properties.get("rank").getAsInt() : 0,
                string(properties, "newsTitle"),
                string(properties, "news"),
                images.getOrDefault("icon", images.getOrDefault("thumbnail", "")),
                images.getOrDefault("banner", ""),
                List.copyOf(activities)));
        }
        // Featured servers come first, and higher ranks come before lower ones. List.sort is
        // stable, so ties keep response order.
        servers.sort(Comparator.comparing(Server::featured).reversed().thenComparing(Comparator.comparingInt(Server::rank).reversed()));
        return List.copyOf(servers);
    }

    private static @Nullable JsonObject object(@Nullable JsonObject source, String name) {
        var element = source == null ? null : source.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static @Nullable JsonArray array(@Nullable JsonObject source, String name) {
        var element = source == null ? null : source.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String string(@Nullable JsonObject source, String name) {
        var element = source == null ? null : source.get(name);
        // Any non-null primitive, numbers and booleans included, is returned as text; absent or
        // structured values give "".
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static int number(JsonObject source, String name, int fallback) {
        var element = source.get(name);
        // Unlike the other helpers, this one requires a non-null source.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() ? element.getAsInt() : fallback;
    }

    private static String localized(@Nullable JsonObject strings) {
        if (strings == null) return "";
        var locale = Locale.getDefault().toString();
        // Tries the exact default locale, its hyphenated form, then neutral keys and US English.
        // For locale de_DE the keys are de_DE, de-DE, neutral, NEUTRAL, en_US and en-US, and the
        // first non-blank value wins.
        for (String key : List.of(locale, locale.replace('_', '-'), "neutral", "NEUTRAL", "en_US", "en-US")) {
            var value = string(strings, key);
            if (!value.isBlank()) return value;
        }
        return "";
    }

    /**
     * One game listed for a server, with its image URL resolved from the server's tagged images.
     */
    public record Activity(String title, String subtitle, String description, String image) {}

    public record Server(String id, String experienceId, String name, String description, String creator, String host, int port, boolean featured, int rank, String newsTitle, String news, String icon, String banner, List<Activity> activities) {
        /**
         * True only for a non-blank host and a port in 1..65535; servers without one are joined
         * through the service instead.
         */
        public boolean hasAddress() {
            return !host.isBlank() && port > 0 && port <= 0xFFFF;
        }

        public String address() {
            return host + ':' + port;
        }
    }

    /**
     * Destination returned by the join call; networkProtocol selects the transport in
     * BedrockServerConnection.
     */
    public record JoinAddress(String host, int port, String networkProtocol) {
        public String address() {
            return host + ':' + port;
        }
    }

    private static final URI DISCOVERY = URI.create("https://client.discovery.minecraft-services.net/api/v1.0/discovery/MinecraftPE/builds/1.26.51");
    private static final String SEARCH_PATH = "/api/v2.0/discovery/blob/client";
    private static final String JOIN_PATH = "/api/v2.0/join/experience";
    private static final String PLAYER_COUNT_PATH = "/api/v2.0/dataquery/playercounts";
    private static final String SCID = "4fc10100-5f7a-4470-899b-280835760c07";
    private static final String FILTER = "(contentType eq '3PP_V2.0') and platforms/any(tp: tp eq 'xboxone.store' and tp eq 'title.bedrockvanilla')";
    /**
     * Shared client for all requests. This timeout bounds connecting, while the per-request
     * timeouts above bound each exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Discovered base URI, written once discovery succeeds and read without locking; volatile
     * makes the write visible to other threads.
     */
    private static volatile @Nullable URI serviceUri;
}
