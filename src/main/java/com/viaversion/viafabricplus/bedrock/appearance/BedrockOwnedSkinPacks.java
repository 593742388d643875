/*
 * Fetches the account's skin-pack selector page from the Minecraft marketplace store and lists the
 * skin packs it marks as owned or purchased. list posts to that page with the session's
 * authorization header and walks the whole JSON result into unique Items, kept in first-seen
 * order. load looks up the account's content key for the chosen pack id and checks that the
 * published product still has the listed id and version. It then downloads and decodes the
 * "skinbinary" asset and passes its files to BedrockClassicAssets. The loaded pack is rejected if
 * any skin has another pack id or a blank skin id. Every failure ends the returned future with a
 * CompletionException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

/**
 * Lists classic skin packs associated with the current Xbox account.
 */
public final class BedrockOwnedSkinPacks {
    private static final URI PAGE = URI.create(
            "https://store.mktpl.minecraft-services.net/api/v2.0/layout/pages/MultiItemPage_PersonaSkinSelector");

    private BedrockOwnedSkinPacks() {
    }

    public static CompletableFuture<List<Item>> list(final BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The POST body sends empty entitlements and version strings. The authorization
                // header comes from a session refreshed by getUpToDate on this worker thread.
                final byte[] response = BedrockMarketplaceAssets.request(HttpRequest.newBuilder(PAGE)
                    .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"entitlements\":[],\"inventoryVersion\":\"\",\"listVersion\":\"\"}")), 2 * 1024 * 1024);
                return parse(JsonParser.parseString(new String(response, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (final Exception e) {
                // Checked exceptions are wrapped here so that the future completes exceptionally
                // instead of the lambda failing to compile.
                throw new CompletionException(e);
            }
        });
    }

    public static CompletableFuture<BedrockClassicSkinPack> load(
        final BedrockAuthManager account, final Item selected
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final Map<String, byte[]> keys = BedrockMarketplaceAssets.accountKeys(account);
                final byte[] key = keys.get(selected.packId());
                // A pack is only downloaded when the account holds a content key for its exact
                // pack id, which is also the only key given to decode.
                if (key == null) {
                    throw new IOException("This account has no content key for the selected skin pack");
                }
                final JsonObject item = BedrockMarketplaceAssets.published(account, selected.productId());
                // Checks the store's current listing against the selection, so a product or
                // version that changed after list() fails before anything is downloaded.
                validatePublished(selected, item);
                return BedrockMarketplaceAssets.decode(BedrockMarketplaceAssets.download(item, "skinbinary"),
                    selected.packId(), List.of(key));
            } catch (final Exception e) {
                throw new CompletionException(e);
            }
        }).thenCompose(pack -> BedrockClassicAssets.loadAccount(selected.name(), pack.files())).thenApply(pack -> {
            // Any skin that has a different pack id, or a blank skin id, makes the whole pack
            // fail.
            final boolean foreign = pack.skins().stream()
                .anyMatch(skin -> !selected.packId().equals(skin.packId()) || skin.skinId().isBlank());
            if (foreign) {
                throw new CompletionException(
                    new IOException("The downloaded skin pack has a different identity"));
            }
            return pack;
        });
    }

    static List<Item> parse(final JsonObject response) throws IOException {
        if (!response.has("result") || !response.get("result").isJsonObject()) {
            throw new IOException("The Store returned an invalid skin-pack page");
        }
        // Keyed by pack id, so a pack that appears several times in the page is listed once, at
        // its first position.
        final Map<String, Item> items = new LinkedHashMap<>();
        collect(response.getAsJsonObject("result"), items);
        return List.copyOf(items.values());
    }

    /**
     * Walks the tree depth-first and recurses into every value of every object, including objects
     * already matched, so qualifying entries are found at any depth.
     */
    private static void collect(final JsonElement element, final Map<String, Item> items) throws IOException {
        if (element.isJsonArray()) {
            for (final JsonElement child : element.getAsJsonArray()) {
                collect(child, items);
            }
            return;
        }
        if (!element.isJsonObject()) return;
        final JsonObject object = element.getAsJsonObject();
        final String ownership = string(object, "ownership");
        // Ownership is compared without regard to case. Entries with any other ownership value are
        // not listed but are still searched for nested entries.
        if ("Owned".equalsIgnoreCase(ownership) || "Purchased".equalsIgnoreCase(ownership)) {
            if (object.has("packIdentity") && object.get("packIdentity").isJsonArray()) {
                for (final JsonElement identity : object.getAsJsonArray("packIdentity")) {
                    if (!identity.isJsonObject()) continue;
                    final JsonObject pack = identity.getAsJsonObject();
                    if (!"skinpack".equals(string(pack, "type"))) continue;
                    try {
                        // Parsing through UUID gives both ids one canonical lowercase form. A
                        // missing field reads as an empty string, which also fails parsing and
                        // turns into an IOException.
                        final String product = UUID.fromString(string(object, "id")).toString();
                        final String id = UUID.fromString(string(pack, "uuid")).toString();
                        final Item item = new Item(product, id, string(pack, "version"),
                            string(object, "title"), string(object, "creatorName"));
                        items.putIfAbsent(id, item);
                    } catch (final IllegalArgumentException e) {
                        throw new IOException("The Store returned an invalid skin-pack identity", e);
                    }
                }
            }
        }
        for (final var child : object.entrySet()) {
            collect(child.getValue(), items);
        }
    }

    /**
     * Succeeds only if the published Id equals the listed productId as an exact string and some
     * skinpack entry in DisplayProperties has the same uuid and version.
     */
    static void validatePublished(final Item selected, final JsonObject item) throws IOException {
        if (!selected.productId().equals(string(item, "Id"))) {
            throw new IOException("The skin-pack product changed. Refresh the pack list");
        }
        final JsonObject properties = item.getAsJsonObject("DisplayProperties");
        if (properties != null && properties.has("packIdentity") && properties.get("packIdentity").isJsonArray()) {
            for (final JsonElement element : properties.getAsJsonArray("packIdentity")) {
                if (!element.isJsonObject()) continue;
                final JsonObject identity = element.getAsJsonObject();
                if ("skinpack".equals(string(identity, "type"))
                    && selected.packId().equals(string(identity, "uuid"))
                    && selected.version().equals(string(identity, "version"))) return;
            }
        }
        throw new IOException("The skin-pack identity or version changed. Refresh the pack list");
    }

    private static String string(final JsonObject object, final String key) {
        // A missing key, or a value that is an object, array or null, reads as an empty string, so
        // callers never get null.
        return object.has(key) && object.get(key).isJsonPrimitive()
            ? object.get(key).getAsString()
            : "";
    }

    /**
     * productId and packId hold the canonical UUID strings produced by collect.
     */
    public record Item(String productId, String packId, String version, String name, String creator) {
    }
}
