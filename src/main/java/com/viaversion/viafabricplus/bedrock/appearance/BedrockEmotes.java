/*
 * Turns emote packs into Emote records holding an id, a parsed animation and chat messages. Packs
 * come from three sources: built-in resources, account wardrobe items, or a pack id resolved
 * through a Marketplace search. Every loader runs in supplyAsync and wraps failures in
 * IllegalStateException, so callers see an exceptionally completed future. Published products must
 * pass validateCatalog before their persona binary is downloaded and decoded with the account's
 * keys. read then takes the single persona_emote metadata file and parses its first animation
 * source.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

public final class BedrockEmotes {
    private BedrockEmotes() {
    }

    /**
     * Loads an emote asset selected from the account wardrobe.
     */
    public static CompletableFuture<Emote> load(final BedrockAuthManager account, final BedrockCharacterProfiles.WardrobeItem item) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (!"persona_emote".equals(item.type())) {
                    throw new IOException("Choose a Bedrock emote");
                }
                // Built-in emotes ship with the client assets.
                if (isBuiltin(item.packId())) {
                    return read(BedrockBuiltinAssets.load().piece(item.packId()));
                }
                return loadPublished(account, item.id(), item.packId());
            } catch (final Exception exception) {
                throw new IllegalStateException("Could not load the Bedrock emote", exception);
            }
        });
    }

    /**
     * Built-in ids skip the network. Otherwise the search result must yield exactly one validated
     * product, whose published entry is then downloaded.
     */
    static CompletableFuture<Emote> loadRemote(final BedrockAuthManager account, final UUID pack) {
        if (isBuiltin(pack.toString())) {
            return loadBuiltin(pack);
        }
        // Resolve the pack id to its catalog product through a Marketplace
        // search instead of guessing a product id from the pack id.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadPublished(account, catalogProduct(BedrockMarketplaceAssets.searchPack(account, pack), pack), pack.toString());
            } catch (final Exception exception) {
                throw new IllegalStateException("Could not load the remote Bedrock emote", exception);
            }
        });
    }

    /**
     * The published entry is checked against the product and pack ids before its "personabinary"
     * file is downloaded and decoded.
     */
    private static Emote loadPublished(final BedrockAuthManager account, final String id, final String pack) throws Exception {
        final JsonObject published = BedrockMarketplaceAssets.published(account, id);
        validateCatalog(published, id, pack);
        return read(BedrockMarketplaceAssets.decode(BedrockMarketplaceAssets.download(published, "personabinary"),
            pack, BedrockMarketplaceAssets.accountKeys(account).values()));
    }

    /**
     * Accepts at most two search results. Every result must validate and all must share one Id.
     * For example, two entries with the same Id give that Id, while differing Ids or an empty
     * result throw. Malformed JSON is rethrown as IOException.
     */
    static String catalogProduct(final JsonObject response, final UUID pack) throws IOException {
        try {
            final JsonArray items = response.getAsJsonObject("data").getAsJsonArray("Items");
            if (items.size() > 2) {
                throw new IOException("The emote search exceeded its result limit");
            }
            String product = null;
            for (final JsonElement element : items) {
                final JsonObject item = element.getAsJsonObject();
                final String id = item.get("Id").getAsString();
                validateCatalog(item, id, pack.toString());
                if (product != null && !product.equals(id)) {
                    // Do not select among hostile or corrupt ambiguous metadata.
                    throw new IOException("The emote search returned ambiguous products");
                }
                product = id;
            }
            if (product == null) {
                throw new IOException("This emote is not available in the catalog");
            }
            return product;
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid Bedrock emote search response", exception);
        }
    }

    /**
     * The id is normalized through a UUID round trip and must equal the item's Id. ContentType
     * must be PersonaDurable and pieceType persona_emote. Some persona_piece identity must carry
     * the pack UUID, or the method ends with the different-pack error. Unparsable UUIDs or missing
     * fields are rethrown as invalid metadata.
     */
    static void validateCatalog(final JsonObject item, final String id, final String pack) throws IOException {
        try {
            if (!UUID.fromString(id).toString().equals(item.get("Id").getAsString())
                || !"PersonaDurable".equals(item.get("ContentType").getAsString())) {
                throw new IOException("The catalog returned a different emote product");
            }
            final JsonObject properties = item.getAsJsonObject("DisplayProperties");
            if (!"persona_emote".equals(properties.get("pieceType").getAsString())) {
                throw new IOException("The catalog product is not an emote");
            }
            for (final JsonElement element : properties.getAsJsonArray("packIdentity")) {
                final JsonObject identity = element.getAsJsonObject();
                if ("persona_piece".equals(identity.get("type").getAsString())
                    && UUID.fromString(pack).toString().equals(identity.get("uuid").getAsString())) {
                    return;
                }
            }
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid Bedrock emote catalog metadata", exception);
        }
        throw new IOException("The catalog returned a different emote pack");
    }

    public static boolean isBuiltin(final String id) {
        return "persona_emote".equals(BedrockPersonaProfile.defaultType(id));
    }

    static CompletableFuture<Emote> loadBuiltin(final UUID pack) {
        // Built-in packs load from shipped resources without an account.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return read(BedrockBuiltinAssets.load().piece(pack.toString()));
            } catch (final Exception exception) {
                throw new IllegalStateException("Could not load the built-in Bedrock emote", exception);
            }
        });
    }

    /**
     * Scans every .meta.json file, skipping pieces that are not emotes; a second emote piece is
     * rejected as ambiguous. Only the first animation source is used. A missing animations object
     * or field surfaces as a RuntimeException, which is rethrown below as IOException.
     */
    static Emote read(final BedrockMarketplaceAssets.Pack pack) throws IOException {
        try {
            Emote result = null;
            for (final Map.Entry<String, byte[]> file : pack.files().entrySet()) {
                if (!file.getKey().endsWith(".meta.json")) {
                    continue;
                }
                final JsonObject meta = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"persona_emote".equals(meta.get("piece_type").getAsString())) {
                    continue;
                }
                if (result != null) {
                    throw new IOException("The emote pack has ambiguous metadata");
                }
                final JsonArray sources = meta.getAsJsonArray("animation_sources");
                if (sources == null || sources.isEmpty()) {
                    throw new IOException("The emote has no animation sources");
                }
                final JsonObject source = sources.get(0).getAsJsonObject();
                final String animationFile = source.get("animationFile").getAsString();
                final byte[] animations = pack.files().get(animationFile);
                // The limit is 2 * 1024 * 1024 = 2,097,152 bytes.
                if (animations == null || animations.length > 2 * 1024 * 1024) {
                    // Animation files are limited to 2 MiB.
                    throw new IOException("The emote animation file is missing or too large");
                }
                final JsonObject root = JsonParser.parseString(new String(animations, StandardCharsets.UTF_8)).getAsJsonObject();
                final JsonObject definitions = root.getAsJsonObject("animations");
                final JsonObject animation = definitions.getAsJsonObject(source.get("name").getAsString());
                if (animation == null) {
                    throw new IOException("The emote animation name is missing");
                }
                // The pack id must parse as a UUID; it becomes the emote id that the playback code
                // sends and caches by.
                result = new Emote(UUID.fromString(pack.id()), BedrockBoneAnimation.parse(animation), BedrockEmoteMessages.read(pack.files()));
            }
            if (result == null) {
                throw new IOException("The pack has no emote animation");
            }
            return result;
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid Bedrock emote metadata", exception);
        }
    }

    /**
     * Result of read: the pack UUID, the parsed bone animation and the pack's emote chat messages.
     */
    public record Emote(UUID id, BedrockBoneAnimation animation, BedrockEmoteMessages messages) {
    }
}
