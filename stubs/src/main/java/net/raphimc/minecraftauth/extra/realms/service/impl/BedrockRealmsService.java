/*
 * Sign-in stand-in for MinecraftAuth's Bedrock Realms service (see README): the player's Realms list and joining one,
 * as plain HTTPS requests to the Bedrock Realms service with the account's Realms XSTS token and the client's version
 * (the web services stand-in answers them in tests and runs):
 * - GET  https://bedrock.frontendlegacy.realms.minecraft-services.net/worlds            -> {"servers": [world, ...]}
 * - GET  https://bedrock.frontendlegacy.realms.minecraft-services.net/worlds/{id}/join  -> {"address": "...",
 *   "networkProtocol": "DEFAULT" | "NETHERNET" | "NETHERNET_JSONRPC"} (DEFAULT when absent)
 * A reply outside 2xx fails with its "errorMsg", or its HTTP status when it sent none.
 */
package net.raphimc.minecraftauth.extra.realms.service.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.minecraftauth.extra.realms.model.RealmsJoinInformation;
import net.raphimc.minecraftauth.extra.realms.model.RealmsWorld;
import net.raphimc.minecraftauth.xbl.model.XblXstsToken;

public final class BedrockRealmsService {
    private static final URI BASE = URI.create("https://bedrock.frontendlegacy.realms.minecraft-services.net/");
    private final HttpClient httpClient;
    private final String clientVersion;
    private final BedrockAuthManager.Holder<XblXstsToken> realmsXstsToken;

    public BedrockRealmsService(final HttpClient httpClient, final String clientVersion,
                                final BedrockAuthManager.Holder<XblXstsToken> realmsXstsToken) {
        this.httpClient = httpClient;
        this.clientVersion = clientVersion;
        this.realmsXstsToken = realmsXstsToken;
    }

    /// The Realms the player owns or is a member of, in the service's order.
    public CompletableFuture<List<RealmsWorld>> getWorldsAsync() {
        return get("worlds").thenApply(reply -> {
            final List<RealmsWorld> worlds = new ArrayList<>();
            final JsonElement servers = reply.get("servers");
            if (servers != null && servers.isJsonArray()) {
                for (final JsonElement server : servers.getAsJsonArray()) {
                    if (server.isJsonObject()) {
                        worlds.add(new RealmsWorld(server.getAsJsonObject()));
                    }
                }
            }
            return List.copyOf(worlds);
        });
    }

    /// Where to connect to play on the Realm.
    public CompletableFuture<RealmsJoinInformation> joinWorldAsync(final RealmsWorld world) {
        return get("worlds/" + world.getId() + "/join").thenApply(reply -> {
            final String address = text(reply, "address");
            if (address.isBlank()) {
                throw new IllegalStateException("Realms returned no address for the Realm");
            }
            final String protocol = text(reply, "networkProtocol");
            return new RealmsJoinInformation(address, protocol.isBlank() ? "DEFAULT" : protocol);
        });
    }

    private CompletableFuture<JsonObject> get(final String path) {
        final HttpRequest request = HttpRequest.newBuilder(BASE.resolve(path))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", realmsXstsToken.getUpToDate().getAuthorizationHeader())
                .header("Client-Version", clientVersion)
                .header("User-Agent", "MCPE/UWP")
                .header("Accept", "application/json")
                .GET()
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            final JsonObject body = object(response.body());
            if (response.statusCode() / 100 != 2) {
                final String message = body == null ? "" : text(body, "errorMsg");
                throw new IllegalStateException(message.isBlank() ? "Realms returned HTTP " + response.statusCode() : message);
            }
            if (body == null) {
                throw new IllegalStateException("Realms returned an invalid reply");
            }
            return body;
        });
    }

    /// The reply's JSON object, or null when it is none.
    private static JsonObject object(final String body) {
        try {
            final JsonElement parsed = JsonParser.parseString(body == null ? "" : body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (final JsonParseException ignored) {
            return null;
        }
    }

    private static String text(final JsonObject data, final String key) {
        final JsonElement value = data.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
