package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jetbrains.annotations.Nullable;

/// The Xbox services behind a Realm's stories (club activity feed, comments, posts, moderation, feedback and
/// screenshot upload), and the JSON exchange the Realm services share. Each endpoint is a fixed Xbox host with the
/// contract version its requests carry; requests are authorized with the account's Xbox Live XSTS token.
public final class BedrockRealmHttp {
    /**
     * Requests share this client with a 10 second connect timeout. Each request has TIMEOUT set in
     * exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private BedrockRealmHttp() {
    }

    /**
     * This is the seam that stories send through; authenticated gives the real, signed one.
     */
    public interface Transport {
        CompletableFuture<JsonElement> send(Request request);
    }

    /// A request to an endpoint: the path is resolved against the endpoint's base; body is sent as JSON when present.
    public record Request(Endpoint endpoint, String method, String path, @Nullable JsonElement body) {
    }

    /**
     * Endpoints on the same host differ only by contract version, for example COMMENTS on 3 and
     * COMMENTS_WRITE on 4.
     */
    public enum Endpoint {
        ACTIVITY("https://avty.xboxlive.com/", "13"),
        COMMENTS("https://comments.xboxlive.com/", "3"),
        COMMENTS_WRITE("https://comments.xboxlive.com/", "4"),
        COMMENTS_DELETE("https://comments.xboxlive.com/", "4"),
        POSTS("https://userposts.xboxlive.com/", "2"),
        MODERATION("https://clubmoderation.xboxlive.com/", "1"),
        FEEDBACK("https://reputation.xboxlive.com/", "101"),
        MEDIA_CREATE("https://mediahub.xboxlive.com/", "3"),
        MEDIA_PUBLISH("https://mediahub.xboxlive.com/", "3");

        public final URI base;
        private final String contract;

        Endpoint(final String base, final String contract) {
            this.base = URI.create(base);
            this.contract = contract;
        }
    }

    /**
     * The token is fetched for every request. A failure to resolve the path or get the token
     * becomes a failed future.
     */
    public static Transport authenticated(final BedrockAuthManager account) {
        return request -> {
            final URI uri;
            final String authorization;
            try {
                uri = resolve(request.endpoint().base, request.path());
                authorization = account.getXboxLiveXstsToken().getUpToDate().getAuthorizationHeader();
            } catch (final Exception error) {
                return CompletableFuture.failedFuture(error);
            }
            return exchange(HttpRequest.newBuilder(uri)
                    .header("Authorization", authorization)
                    .header("x-xbl-contract-version", request.endpoint().contract)
                    .header("Accept-Language", Locale.getDefault().toLanguageTag()), request.method(), request.body());
        };
    }

    /// The path resolved against the base; a path cannot leave the base's host.
    static URI resolve(final URI base, final String path) {
        // A leading slash would replace the base's path, and "://" would make the path absolute.
        // Both are refused before resolving.
        if (path.startsWith("/") || path.startsWith("\\") || path.contains("://")) {
            throw new IllegalArgumentException("Invalid service path");
        }
        final URI uri = base.resolve(path);
        // The resolved URI must keep the base's scheme, host and port and carry no user info.
        if (!base.getScheme().equals(uri.getScheme()) || !base.getHost().equals(uri.getHost())
                || uri.getPort() != base.getPort() || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("Invalid service path");
        }
        return uri;
    }

    /// Sends the request with an optional JSON body; a 2xx reply gives its JSON (JsonNull when empty), any other
    /// status fails with a BedrockRealmsError carrying the service's own message when it gave one.
    static CompletableFuture<JsonElement> exchange(
            final HttpRequest.Builder builder, final String method, final @Nullable JsonElement body
    ) {
        final HttpRequest request;
        try {
            // A builder failure, such as an invalid method, becomes a failed future instead of
            // being thrown.
            builder.timeout(TIMEOUT).header("Accept", "application/json");
            if (body != null) builder.header("Content-Type", "application/json");
            request = builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body.toString())).build();
        } catch (final RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // The body is parsed before the status check, so an error reply's message can go into
            // the BedrockRealmsError.
            final JsonElement json = parse(response.body());
            if (response.statusCode() / 100 != 2) {
                throw new CompletionException(new BedrockRealmsError(response.statusCode(), reason(json)));
            }
            return json;
        });
    }

    private static JsonElement parse(final @Nullable String body) {
        // An empty or unparseable body becomes JsonNull, even on a 2xx reply.
        if (body == null || body.isBlank()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(body);
        } catch (final JsonParseException ignored) {
            return JsonNull.INSTANCE;
        }
    }

    private static String reason(final JsonElement json) {
        if (!(json instanceof JsonObject object)) return "";
        // The first non-blank key in this order is used, cut to 300 characters.
        for (final String key : new String[]{"errorMsg", "description", "message"}) {
            final String text = BedrockRealmData.text(object, key);
            if (!text.isBlank()) return text.length() > 300 ? text.substring(0, 300) : text;
        }
        return "";
    }
}
