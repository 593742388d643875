package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

/// Marketplace catalogue, entitlement and package access for the account's wardrobe, skin packs and emotes.
///
/// Marketplace content protection: this class never decrypts Marketplace content. {@link #decode} opens only
/// packages that are stored unencrypted and refuses an encrypted one; the content keys that {@link #accountKeys}
/// lists serve only as the account's proof of ownership (the callers check for a pack's key) and are never used to
/// open anything. The entitlement service this build talks to never hands out content keys either, so no
/// encrypted package is ever opened.
final class BedrockMarketplaceAssets {
    private static final URI INVENTORY = URI.create("https://entitlements.mktpl.minecraft-services.net/api/v1.0/player/inventory");
    private static final URI CATALOG_ITEMS = URI.create("https://store.mktpl.minecraft-services.net/api/v1.0/catalog/items");
    private static final URI CATALOG_SEARCH = URI.create("https://store.mktpl.minecraft-services.net/api/v1.0/catalog/search");
    /**
     * One client is shared by all calls; connecting may take 10 s, and request() gives each whole
     * request 30 s.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final int MAX_JSON_BYTES = 2 * 1024 * 1024;
    private static final int MAX_PACKAGE_BYTES = 64 * 1024 * 1024;

    private BedrockMarketplaceAssets() {
    }

    /// Sends a request, requires a 2xx status and returns at most `maxBytes` bytes of the body.
    static byte[] request(final HttpRequest.Builder request, final int maxBytes) throws IOException, InterruptedException {
        final HttpResponse<InputStream> response = HTTP.send(request.timeout(Duration.ofSeconds(30)).build(),
            HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            // The status is checked inside the try, so the body stream is closed on a failed
            // status too.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Marketplace request failed: HTTP " + response.statusCode());
            }
            // Reading one byte past the limit tells a body of exactly maxBytes (accepted) from a
            // larger one (rejected) without reading the rest. Example: for 2 MiB it reads at most
            // 2 MiB + 1 bytes.
            final byte[] bytes = body.readNBytes(maxBytes + 1);
            if (bytes.length > maxBytes) throw new IOException("The Marketplace response exceeds its size limit");
            return bytes;
        }
    }

    /// The content keys of the account's entitlements, freshly fetched: lower-case pack UUID to key bytes.
    static Map<String, byte[]> accountKeys(final BedrockAuthManager account) throws Exception {
        final JsonObject response = json(request(HttpRequest.newBuilder(INVENTORY)
            .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{}")), MAX_JSON_BYTES));
        try {
            final JsonArray entitlements = response.getAsJsonObject("result").getAsJsonArray("entitlements");
            if (entitlements == null) throw new IOException("The Marketplace returned no entitlements");
            final Map<String, byte[]> keys = new LinkedHashMap<>();
            for (final JsonElement element : entitlements) {
                final JsonObject entitlement = element.getAsJsonObject();
                final JsonElement key = entitlement.get("contentKey");
                // Entitlements without a content key are left out, so the map may be empty.
                if (key == null || key.isJsonNull() || key.getAsString().isEmpty()) continue;
                // Pack ids are keyed in lower-case UUID form whatever case the service sends. An
                // unparsable id fails the whole response instead of being skipped.
                final String pack = UUID.fromString(entitlement.get("packId").getAsString()).toString().toLowerCase(Locale.ROOT);
                // When a pack appears twice, the later entitlement's key wins.
                keys.put(pack, key.getAsString().getBytes(StandardCharsets.UTF_8));
            }
            return Map.copyOf(keys);
        } catch (final RuntimeException invalid) {
            throw new IOException("The Marketplace returned invalid entitlements", invalid);
        }
    }

    /// The published catalogue item of a product: `Id`, `ContentType`, `DisplayProperties` and `Contents`.
    static JsonObject published(final BedrockAuthManager account, final String productId) throws Exception {
        // The id is validated and put in canonical lower-case form before it is sent and compared
        // below.
        final String id = uuid(productId, "product");
        final JsonObject query = new JsonObject();
        final JsonArray ids = new JsonArray();
        ids.add(id);
        query.add("ids", ids);
        final JsonObject response = json(request(HttpRequest.newBuilder(CATALOG_ITEMS)
            .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(query.toString())), MAX_JSON_BYTES));
        try {
            JsonObject selected = null;
            for (final JsonElement element : response.getAsJsonObject("data").getAsJsonArray("Items")) {
                final JsonObject item = element.getAsJsonObject();
                // When the same id appears more than once, the last match is returned.
                if (id.equals(item.get("Id").getAsString())) selected = item;
            }
            if (selected == null) throw new IOException("The product is not in the catalogue");
            return selected;
        } catch (final RuntimeException invalid) {
            throw new IOException("The catalogue returned an invalid product", invalid);
        }
    }

    /// Searches the catalogue for the products that contain a pack; the response is `{data:{Items:[...]}}`, at
    /// most two items.
    static JsonObject searchPack(final BedrockAuthManager account, final UUID pack) throws Exception {
        final JsonObject query = new JsonObject();
        query.addProperty("packId", pack.toString());
        query.addProperty("top", 2);
        final JsonObject response = json(request(HttpRequest.newBuilder(CATALOG_SEARCH)
            .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(query.toString())), MAX_JSON_BYTES));
        // Only the shape is checked here; callers get the whole response and read data.Items
        // themselves.
        final JsonObject data = response.get("data") != null && response.get("data").isJsonObject() ? response.getAsJsonObject("data") : null;
        if (data == null || data.get("Items") == null || !data.get("Items").isJsonArray()) {
            throw new IOException("The catalogue returned an invalid search result");
        }
        return response;
    }

    /// Downloads the one package of the given kind (`personabinary`, `skinbinary`) listed in a published item.
    static byte[] download(final JsonObject published, final String kind) throws Exception {
        URI location = null;
        try {
            final JsonArray contents = published.getAsJsonArray("Contents");
            if (contents == null) throw new IOException("The product lists no packages");
            for (final JsonElement element : contents) {
                final JsonObject content = element.getAsJsonObject();
                if (!kind.equals(content.get("Type").getAsString())) continue;
                // Two packages of the same kind are refused rather than picking one.
                if (location != null) throw new IOException("The product lists more than one " + kind + " package");
                // A malformed URL makes URI.create throw IllegalArgumentException, which is
                // reported below as an invalid package list.
                location = URI.create(content.get("Url").getAsString());
            }
        } catch (final RuntimeException invalid) {
            throw new IOException("The product has an invalid package list", invalid);
        }
        if (location == null) throw new IOException("The product has no " + kind + " package");
        // The package URL is fetched without the Authorization header that the catalogue calls
        // carry, under the larger package limit.
        return request(HttpRequest.newBuilder(location).GET(), MAX_PACKAGE_BYTES);
    }

    /// Unzips an unencrypted Marketplace package within size limits. An encrypted package (a `contents.json` that
    /// is not plain JSON, or that lists per-file keys) is refused: no Marketplace content is decrypted, so the keys
    /// are not used here.
    static Pack decode(final byte[] bytes, final String packId, final Collection<byte[]> keys) throws Exception {
        final String id = uuid(packId, "pack");
        // This is the same 64 MiB limit that download() enforces, checked before anything is
        // unzipped.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_PACKAGE_BYTES) {
            throw new IOException("The Marketplace package is missing or too large");
        }
        final Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Each entry name is checked before its bytes are read or stored.
                BedrockBuiltinAssets.validPath(entry.getName());
                // A repeated entry name replaces the earlier bytes.
                files.put(entry.getName(), zip.readAllBytes());
            }
        } catch (final ZipException invalid) {
            throw new IOException("The Marketplace package is not an unencrypted archive", invalid);
        }
        // Bytes that are not a zip at all usually yield no entries rather than a ZipException, so
        // an empty result gets the same error.
        if (files.isEmpty()) throw new IOException("The Marketplace package is not an unencrypted archive");
        for (final Map.Entry<String, byte[]> file : files.entrySet()) {
            // Every contents.json, at the root or in any folder, must be plain.
            if (file.getKey().equals("contents.json") || file.getKey().endsWith("/contents.json")) {
                requirePlain(file.getValue());
            }
        }
        return new Pack(id, Map.copyOf(files));
    }

    private static void requirePlain(final byte[] contents) throws IOException {
        final JsonObject index;
        try {
            // A strict decoder reports malformed UTF-8 as CharacterCodingException where new
            // String would substitute characters, so ciphertext fails here instead of parsing as
            // garbled text.
            index = JsonParser.parseString(StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(contents)).toString()).getAsJsonObject();
        } catch (final RuntimeException | CharacterCodingException encrypted) {
            throw new IOException("Encrypted Marketplace content is not supported", encrypted);
        }
        final JsonElement entries = index.get("content");
        // A contents.json without a content array counts as plain.
        if (entries == null || !entries.isJsonArray()) return;
        for (final JsonElement entry : entries.getAsJsonArray()) {
            if (!entry.isJsonObject()) continue;
            final JsonElement key = entry.getAsJsonObject().get("key");
            // Only a non-empty primitive key marks the package as encrypted; an empty key does
            // not.
            if (key != null && key.isJsonPrimitive() && !key.getAsString().isEmpty()) {
                throw new IOException("Encrypted Marketplace content is not supported");
            }
        }
    }

    private static String uuid(final String value, final String kind) throws IOException {
        try {
            // The canonical lower-case form lets ids be compared as plain strings.
            return UUID.fromString(value).toString().toLowerCase(Locale.ROOT);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid Marketplace " + kind + " ID", invalid);
        }
    }

    private static JsonObject json(final byte[] bytes) throws IOException {
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final RuntimeException invalid) {
            throw new IOException("The Marketplace returned invalid JSON", invalid);
        }
    }

    /// The files of one persona piece, skin pack or emote pack, by path inside the package.
    record Pack(String id, Map<String, byte[]> files) {
    }
}
