/*
 * Builds the persona appearance sent for a Bedrock skin from an account character profile. It
 * walks the slot's persona collection, resolves each equipped recipe either from a bundled table
 * of built-in piece types or from the account wardrobe catalog, and keeps the resulting pieces and
 * four-colour tint groups. The same profile can be written to and read back from JSON, or turned
 * into claim maps that use snake_case persona types. Static helpers also filter marketplace
 * sources by the slot's arm size and height, and collect the recipe entries that belong to one
 * pack.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.persona_PieceType;
import net.raphimc.viabedrock.protocol.model.SkinData;

/**
 * Pieces and tints hold packet type names from persona_PieceType, not the persona_* claim names;
 * claimType converts them back.
 */
public record BedrockPersonaProfile(List<SkinData.PersonaPieceData> pieces, List<SkinData.PersonaPieceTintData> tints) {
    /**
     * Fixed pack ID given to every built-in piece; it is checked as a UUID like any other pack.
     */
    private static final String DEFAULT_PACK = "2099de18-429a-465a-a49b-fc4710a17bb3";
    /**
     * Loaded once at class initialisation; maps a built-in piece ID to its persona_* claim type.
     */
    private static final Map<String, String> DEFAULT_TYPES = defaultTypes();

    public BedrockPersonaProfile {
        // Both lists and each tint's colour list are copied into unmodifiable lists, so later
        // changes to the caller's lists do not reach the record; List.copyOf also rejects null
        // elements.
        pieces = List.copyOf(pieces);
        tints = tints.stream().map(tint -> new SkinData.PersonaPieceTintData(tint.type(), List.copyOf(tint.colors()))).toList();
    }

    public static BedrockPersonaProfile from(final BedrockCharacterProfiles.Slot slot, final List<BedrockCharacterProfiles.WardrobeItem> catalog) throws IOException {
        final List<SkinData.PersonaPieceData> pieces = new ArrayList<>();
        final List<SkinData.PersonaPieceTintData> tints = new ArrayList<>();
        for (JsonElement element : slot.profile().getAsJsonObject("personaCollection").getAsJsonArray("universalApp")) {
            final JsonObject entry = element.getAsJsonObject();
            // Entries without an ID are skipped rather than rejected.
            if (!entry.has("id")) continue;
            final String recipeId = entry.get("id").getAsString();
            // Emotes and versioned recipe entries are not sent as persona pieces
            if ((recipeId.endsWith("/e") || recipeId.endsWith("/de")) || recipeId.matches("[0-9a-fA-F-]{36}\\.[0-9]+")) continue;
            // Recipe suffixes /d, /dl and /dr mark built-in pieces, which take their type from the
            // bundled table, use the fixed pack and have an empty product ID.
            final boolean builtin = recipeId.endsWith("/d") || recipeId.endsWith("/dl") || recipeId.endsWith("/dr");
            // The piece ID is the part before the first slash, so "abc/dl" gives "abc"; a recipe
            // without a slash is used whole.
            final String id = recipeId.split("/", 2)[0];
            final String type;
            final String pack;
            final String product;
            if (builtin) {
                type = DEFAULT_TYPES.get(id);
                pack = DEFAULT_PACK;
                product = "";
            } else {
                // The first catalog item that accepts the full recipe ID wins; a piece that no
                // item accepts fails the whole profile.
                final BedrockCharacterProfiles.WardrobeItem item = catalog.stream().filter(candidate -> candidate.matches(recipeId)).findFirst().orElse(null);
                if (item == null) throw new IOException("An equipped persona piece is missing from the account catalog");
                type = item.type();
                pack = item.packId();
                product = item.id();
            }
            // Capes and emotes are dropped silently; this runs before the null check, so a null
            // type falls through to the error below.
            if ("persona_capes".equals(type) || "persona_emote".equals(type)) continue;
            // A built-in ID absent from the bundled table yields a null type and fails here.
            if (type == null || !type.startsWith("persona_")) throw new IOException("An equipped persona piece has no known type");
            // Both the piece ID and the pack ID must parse as UUIDs; the parse results are
            // discarded.
            try {
                UUID.fromString(id);
                UUID.fromString(pack);
            } catch (IllegalArgumentException invalid) {
                throw new IOException("An equipped persona piece has an invalid ID", invalid);
            }
            // Arms and legs get a side-specific packet type chosen from the recipe suffix, and
            // every other type is looked up by name in persona_PieceType.
            final String packetType = "persona_arms".equals(type) || "persona_legs".equals(type) ? BedrockLimbSide.fromRecipe(recipeId).packetType(type) : packetType(type);
            pieces.add(new SkinData.PersonaPieceData(id, packetType, pack, builtin, product));
            if (entry.has("col")) {
                final List<String> colors = new ArrayList<>();
                for (JsonElement color : entry.getAsJsonArray("col")) {
                    final String value = color.getAsString();
                    // Each colour must be "#0" or "#" followed by 6 or 8 hex digits.
                    if (!value.matches("#(?:0|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) throw new IOException("An equipped persona piece has an invalid tint");
                    colors.add(value);
                }
                // A group must hold exactly four colours, and it is keyed by the same packet type
                // as its piece.
                if (colors.size() != 4) throw new IOException("An equipped persona piece has an incomplete tint group");
                tints.add(new SkinData.PersonaPieceTintData(packetType, colors));
            }
        }
        return new BedrockPersonaProfile(pieces, tints);
    }

    static String defaultType(final String id) {
        return DEFAULT_TYPES.get(id);
    }

    /**
     * Strips "persona_" and the underscores, then compares without case against enum names with
     * their underscores removed: "persona_facial_hair" becomes "facialhair". "persona_hand" is
     * special-cased to "hands".
     */
    private static String packetType(final String claim) throws IOException {
        final String name = "persona_hand".equals(claim) ? "hands" : claim.substring("persona_".length()).replace("_", "");
        for (persona_PieceType type : persona_PieceType.values()) {
            if (type.name().replace("_", "").equalsIgnoreCase(name)) return type.name();
        }
        throw new IOException("An equipped persona piece has an unsupported type");
    }

    /**
     * Inverse of packetType: an underscore goes between a lowercase letter and the capital after
     * it, then the whole name is lowercased. "FacialHair" → "Facial_Hair" → "persona_facial_hair".
     */
    private static String claimType(final String packetType) {
        if ("Hands".equals(packetType)) return "persona_hand";
        return "persona_" + packetType.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /**
     * Each map is built with Map.of, which rejects null values; built-in pieces therefore carry an
     * empty ProductId rather than none.
     */
    public List<Map<String, Object>> pieceClaims() {
        return pieces.stream().map(piece -> Map.<String, Object>of("PieceId", piece.id(), "PieceType", claimType(piece.type()), "PackId", piece.packId(), "IsDefault", piece.defaultPiece(), "ProductId", piece.productId())).toList();
    }

    public List<Map<String, Object>> tintClaims() {
        return tints.stream().map(tint -> Map.<String, Object>of("PieceType", claimType(tint.type()), "Colors", tint.colors())).toList();
    }

    /**
     * Stores packet types as they are held in the record, so fromJson can rebuild the record
     * without any conversion.
     */
    public JsonObject toJson() {
        final JsonObject result = new JsonObject();
        final JsonArray pieces = new JsonArray();
        for (SkinData.PersonaPieceData piece : this.pieces) {
            final JsonObject item = new JsonObject();
            item.addProperty("id", piece.id());
            item.addProperty("type", piece.type());
            item.addProperty("packId", piece.packId());
            item.addProperty("default", piece.defaultPiece());
            item.addProperty("productId", piece.productId());
            pieces.add(item);
        }
        result.add("pieces", pieces);
        final JsonArray tints = new JsonArray();
        for (SkinData.PersonaPieceTintData tint : this.tints) {
            final JsonObject item = new JsonObject();
            item.addProperty("type", tint.type());
            final JsonArray colors = new JsonArray();
            tint.colors().forEach(colors::add);
            item.add("colors", colors);
            tints.add(item);
        }
        result.add("tints", tints);
        return result;
    }

    /**
     * No checks are made beyond Gson's conversions; a missing key makes get return null and the
     * call fails with an exception.
     */
    public static BedrockPersonaProfile fromJson(final JsonObject json) {
        final List<SkinData.PersonaPieceData> pieces = new ArrayList<>();
        final List<SkinData.PersonaPieceTintData> tints = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("pieces")) {
            final JsonObject item = element.getAsJsonObject();
            pieces.add(new SkinData.PersonaPieceData(item.get("id").getAsString(), item.get("type").getAsString(), item.get("packId").getAsString(), item.get("default").getAsBoolean(), item.get("productId").getAsString()));
        }
        for (JsonElement element : json.getAsJsonArray("tints")) {
            final JsonObject item = element.getAsJsonObject();
            final List<String> colors = new ArrayList<>();
            item.getAsJsonArray("colors").forEach(color -> colors.add(color.getAsString()));
            tints.add(new SkinData.PersonaPieceTintData(item.get("type").getAsString(), colors));
        }
        return new BedrockPersonaProfile(pieces, tints);
    }

    private static Map<String, String> defaultTypes() {
        try (InputStream stream = BedrockPersonaProfile.class.getResourceAsStream("/assets/viafabricplus-bedrock/persona-piece-types.json")) {
            // A missing bundled resource makes class initialisation fail, so from cannot run
            // without the table.
            if (stream == null) throw new IllegalStateException("The built-in persona piece types are missing");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, String> types = new LinkedHashMap<>();
            json.entrySet().forEach(entry -> types.put(entry.getKey(), entry.getValue().getAsString()));
            // Every value must be a JSON string, and the returned map cannot be modified.
            return Map.copyOf(types);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A source is accepted only if both its arm_size and body_size filters allow the slot; without
     * a known height the expected body_size is "", so any non-empty body_size filter rejects the
     * slot.
     */
    static boolean matches(final JsonObject source, final BedrockCharacterProfiles.Slot slot) {
        final String height = BedrockCharacterProfiles.height(slot).map(value -> value.name().toLowerCase(Locale.ROOT)).orElse("");
        return matches(source, "arm_size", slot.arm()) && matches(source, "body_size", height);
    }

    /**
     * Keeps the slot's recipe entries whose ID prefix equals the pack ID, ignoring case; entries
     * without an ID are skipped.
     */
    static List<JsonObject> recipes(final BedrockMarketplaceAssets.Pack pack, final BedrockCharacterProfiles.Slot slot) {
        final List<JsonObject> result = new ArrayList<>();
        for (var entry : slot.profile().getAsJsonObject("personaCollection").getAsJsonArray("universalApp")) {
            final JsonObject recipe = entry.getAsJsonObject();
            if (recipe.has("id") && recipe.get("id").getAsString().split("/", 2)[0].equalsIgnoreCase(pack.id())) result.add(recipe);
        }
        return List.copyOf(result);
    }

    /**
     * An absent, null or empty property matches anything; otherwise the value must equal the
     * expected one exactly. A source with arm_size "slim" fails a slot whose arm is anything else.
     */
    private static boolean matches(final JsonObject source, final String property, final String expected) {
        return !source.has(property) || source.get(property).isJsonNull() || source.get(property).getAsString().isEmpty() || expected.equals(source.get(property).getAsString());
    }

}
