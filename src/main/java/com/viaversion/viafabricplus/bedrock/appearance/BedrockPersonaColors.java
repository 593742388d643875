/*
 * Works out which color controls a character slot can offer. load resolves the slot's piece ids to
 * built-in pieces or to catalog items of the requested types, loads their packs, and passes them
 * to available. available reads each piece's metadata through targets and keeps only the requested
 * targets that some metadata allows.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

final class BedrockPersonaColors {
    private BedrockPersonaColors() {
    }

    /**
     * Empty when loaded is false, when the metadata forbids tint override, or for any other piece
     * type; eyes expose three targets at once.
     */
    static List<BedrockCharacterProfiles.ColorTarget> targets(final JsonObject metadata, final boolean loaded) throws IOException {
        if (!loaded || !BedrockPersonaTint.allowsOverride(metadata)) return List.of();
        final String type = metadata.has("piece_type") ? metadata.get("piece_type").getAsString() : "";
        return switch (type) {
            case "persona_skin" -> List.of(BedrockCharacterProfiles.ColorTarget.SKIN);
            case "persona_hair" -> List.of(BedrockCharacterProfiles.ColorTarget.HAIR);
            case "persona_facial_hair" -> List.of(BedrockCharacterProfiles.ColorTarget.FACIAL_HAIR);
            case "persona_mouth" -> List.of(BedrockCharacterProfiles.ColorTarget.MOUTH);
            case "persona_eyes" -> List.of(
                BedrockCharacterProfiles.ColorTarget.IRIS,
                BedrockCharacterProfiles.ColorTarget.EYEBROWS,
                BedrockCharacterProfiles.ColorTarget.SCLERA
            );
            default -> List.of();
        };
    }

    /**
     * Keeps the order of requested. Example: if the only metadata passing the filter is a
     * persona_eyes piece allowing override, its targets are IRIS, EYEBROWS and SCLERA, so
     * requested [HAIR, IRIS] yields [IRIS].
     */
    static List<BedrockCharacterProfiles.ColorTarget> available(final List<BedrockCharacterProfiles.ColorTarget> requested, final Map<String, BedrockMarketplaceAssets.Pack> packs) throws IOException {
        final Map<String, List<BedrockCharacterProfiles.ColorTarget>> byType = new LinkedHashMap<>();
        for (final BedrockMarketplaceAssets.Pack pack : packs.values()) {
            for (final JsonObject metadata : BedrockPersonaSources.metadata(pack)) {
                final String type = metadata.has("piece_type") ? metadata.get("piece_type").getAsString() : "";
                // Skips metadata whose piece type belongs to no requested target.
                if (requested.stream().noneMatch(target -> target.pieceType().equals(type))) continue;
                final List<BedrockCharacterProfiles.ColorTarget> targets = targets(metadata, true);
                final List<BedrockCharacterProfiles.ColorTarget> previous = byType.putIfAbsent(type, targets);
                // Pieces of one type must agree: one allowing override and one forbidding it is an
                // error.
                if (previous != null && !previous.equals(targets)) {
                    throw new IOException("The equipped piece has ambiguous color controls");
                }
            }
        }
        return requested.stream()
            .filter(target -> byType.values().stream().anyMatch(values -> values.contains(target)))
            .toList();
    }

    /**
     * Every failure surfaces as IOException; an interruption also restores the thread's interrupt
     * flag.
     */
    static List<BedrockCharacterProfiles.ColorTarget> load(
        final BedrockAuthManager account,
        final BedrockCharacterProfiles.Slot slot,
        final List<BedrockCharacterProfiles.ColorTarget> requested,
        final List<BedrockCharacterProfiles.WardrobeItem> catalog
    ) throws IOException {
        try {
            final List<String> builtins = new ArrayList<>();
            final List<BedrockPersonaAssets.Reference> references = new ArrayList<>();
            final List<BedrockCharacterProfiles.WardrobeItem> items = new ArrayList<>(catalog);
            // When SKIN is requested but no piece id is a built-in skin, the base category is
            // fetched, blocking on join, so the skin piece can be found among the catalog items.
            if (requested.contains(BedrockCharacterProfiles.ColorTarget.SKIN) && slot.pieceIds().stream()
                .noneMatch(pieceId -> "persona_skin".equals(BedrockPersonaProfile.defaultType(pieceId.split("/", 2)[0])))) {
                items.addAll(BedrockCharacterProfiles.loadItems(account, BedrockCharacterProfiles.Category.BASES).join());
            }
            for (final String recipe : slot.pieceIds()) {
                // Takes the part before the first slash, or the whole string when there is none;
                // built-in lookup uses this part, and catalog matching uses the full piece id.
                final String id = recipe.split("/", 2)[0];
                final String builtinType = BedrockPersonaProfile.defaultType(id);
                if (builtinType != null) {
                    if (requested.stream().anyMatch(target -> target.pieceType().equals(builtinType))) {
                        builtins.add(id);
                    }
                    // Built-in pieces never go through the catalog, even when their type was not
                    // requested.
                    continue;
                }
                // Only the first matching item is used, and a piece id with no match is skipped.
                final BedrockCharacterProfiles.WardrobeItem item = items.stream()
                    .filter(candidate -> candidate.matches(recipe))
                    .findFirst()
                    .orElse(null);
                if (item != null && requested.stream().anyMatch(target -> target.pieceType().equals(item.type()))) {
                    references.add(BedrockPersonaAssets.Reference.from(item));
                }
            }
            final Map<String, BedrockMarketplaceAssets.Pack> packs = new LinkedHashMap<>(BedrockPersonaAssets.load(account, references));
            if (!builtins.isEmpty()) {
                final BedrockBuiltinAssets.Contents contents = BedrockBuiltinAssets.load();
                // Built-in pieces are keyed by their id next to the downloaded packs and replace
                // any entry with the same key.
                for (final String id : builtins) packs.put(id, contents.piece(id));
            }
            return available(requested, packs);
        } catch (final IOException exception) {
            throw exception;
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Loading character color controls was interrupted", exception);
        } catch (final Exception exception) {
            throw new IOException("Could not load character color controls", exception);
        }
    }
}
