/*
 * Reads a Bedrock account's character profiles from the appearance service, turns them into five
 * numbered slots plus a settings profile, and writes edits back as a PUT of two appearance
 * objects: the settings profile first, then the edited slot. Every edit except selectSlot goes
 * through updateProfile. It reloads the account, rejects the edit if the slot's profile hash
 * differs from the caller's, builds the body with one of the *Request methods, sends it, then
 * reloads and checks that both saved collections equal what was sent. The *Request builders
 * deep-copy and reorder a slot's universalApp entry list, treating the first entry as the base
 * entry. New pieces go before the emote wheel, which sits before any trailing classic skin
 * references. Other calls load store catalogue items, the active avatar image and a prepared model
 * of the active character.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.protocol.model.SkinData;

/// Loads and edits one Bedrock account's five saved characters and the account's active character slot.
/// Starter characters copy the versioned catalogue bundled as a resource.
public final class BedrockCharacterProfiles {
    /**
     * Allowed colour strings per target, chosen through ColorTarget.palette; colorChangeRequest
     * rejects any colour that is not an exact member of the target's list.
     */
    public static final List<String> SKIN_COLORS = List.of("#ffede5f8", "#ffffe1c0", "#ffffd7c0",
            "#ffebd0b0", "#ffffcd96", "#ffffbba8", "#ffee9a73", "#fff1936e", "#ffd8844b", "#ffab7a41", "#ffb37b62",
            "#ffb9674a", "#ff7e5337", "#ff4f3b12", "#ff6a360f", "#ff3e2f16", "#ff38281b", "#ff3e1a0a", "#ff281c10",
            "#ff2a1919", "#ff646775", "#ff9698a2", "#ffed8dac", "#ffbd44b3", "#ff792aac", "#ff35399d", "#ff3aafd9",
            "#ff158991", "#ff546d1b", "#ff70b919", "#fff8c627", "#ffd87d3e", "#ffa12722");
    public static final List<String> HAIR_COLORS = List.of("#ffede5f8", "#ffefe1bb", "#fffbe28a",
            "#ffdfbe7a", "#ffc7962d", "#ffad7a49", "#ffeb983f", "#ffe99027", "#ff8a6294", "#ffa1570b", "#ff933f1e",
            "#ff6e2800", "#ff441600", "#ff7b5028", "#ff654529", "#ff442711", "#ff2e180e", "#ff2f2f2f", "#ff2c1a1a",
            "#ff202832", "#ff281928", "#ff1b110d", "#ff646775", "#ff9698a2", "#ffed8dac", "#ffbd44b3", "#ff792aac",
            "#ff35399d", "#ff3aafd9", "#ff158991", "#ff546d1b", "#ff70b919", "#fff8c627", "#ffd87d3e", "#ffa12722");
    public static final List<String> EYE_COLORS = List.of("#ffe9ecec", "#ff86baea", "#ff5c82a4",
            "#ff94a7b7", "#ff523d89", "#ff1b2e3f", "#ffa7cb96", "#ff78946c", "#ffaabd52", "#ff236224", "#ff3d5732",
            "#ff436753", "#ffbc8c70", "#ffaa8c3b", "#ff514613", "#ff582c1d", "#ff79482a", "#ff381d00", "#ff240303",
            "#ff692b34", "#ff3e4447", "#ff8e8e86", "#ffed8dac", "#ffbd44b3", "#ff792aac", "#ff35399d", "#ff3aafd9",
            "#ff158991", "#ff546d1b", "#ff70b919", "#fff8c627", "#ffd87d3e", "#ffa12722", "#ff141519");
    public static final List<String> SCLERA_COLORS = List.of("#ffe9ecec", "#fff3e3cf", "#ffd1b99c",
            "#ffa9957d", "#ff86baea", "#ff5c82a4", "#ff94a7b7", "#ff1b2e3f", "#ffa7cb96", "#ff78946c", "#ffaabd52",
            "#ff3d5732", "#ffbc8c70", "#ffaa8c3b", "#ff514613", "#ff79482a", "#ff472210", "#ffd3cbc6", "#ff8e8e86",
            "#ffed8dac", "#ffbd44b3", "#ff792aac", "#ff35399d", "#ff3aafd9", "#ff158991", "#ff546d1b", "#ff70b919",
            "#fff8c627", "#ffd87d3e", "#ffa12722", "#ff141519");
    public static final List<String> MOUTH_COLORS = List.of("#ffede5f8", "#ffffe1c0", "#ffe57f61",
            "#ffffcd96", "#ffefbbb1", "#ffffbba8", "#ffee9a73", "#ffff8769", "#ffab7a41", "#ffaa613f", "#ff4f3b12",
            "#ff774320", "#ff3e2f16", "#ff45220e", "#ff302218", "#ff2a1919", "#ff646775", "#ff9698a2", "#ffed8dac",
            "#ffbd44b3", "#ff792aac", "#ff35399d", "#ff3aafd9", "#ff158991", "#ff546d1b", "#ff70b919", "#fff8c627",
            "#ffd87d3e", "#ffa12722");
    /**
     * Built when the class is first loaded; an exception thrown by loadStarterCharacters then
     * surfaces as an ExceptionInInitializerError, and the class cannot be used.
     */
    private static final Map<Starter, JsonObject> STARTER_CHARACTERS = loadStarterCharacters();

    /**
     * Builds one recipe per Starter from the bundled catalogue. Each recipe takes the
     * catalogue-wide version and a personaCollection whose universalApp is a deep copy of that
     * preset's appearance array, so it has the same shape as a saved slot profile.
     */
    private static Map<Starter, JsonObject> loadStarterCharacters() {
        final Map<Starter, JsonObject> characters = new EnumMap<>(Starter.class);
        final InputStream input = BedrockCharacterProfiles.class.getResourceAsStream("/assets/viafabricplus-bedrock/character-presets.json");
        if (input == null) throw new IllegalStateException("The Bedrock starter character catalog is missing");
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            final JsonObject catalog = JsonParser.parseReader(reader).getAsJsonObject();
            for (final JsonElement element : catalog.getAsJsonArray("presets")) {
                final JsonObject preset = element.getAsJsonObject();
                // Preset names are upper-cased and must equal a Starter constant; an unknown name
                // makes valueOf throw IllegalArgumentException, which this method does not catch.
                final Starter starter = Starter.valueOf(string(preset, "name").toUpperCase(Locale.ROOT));
                final JsonObject recipe = new JsonObject();
                recipe.add("version", catalog.get("version").deepCopy());
                final JsonObject collection = new JsonObject();
                collection.add("universalApp", preset.getAsJsonArray("appearance").deepCopy());
                recipe.add("personaCollection", collection);
                characters.put(starter, recipe);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not load the Bedrock starter characters", e);
        }
        // A preset whose name repeats replaces the earlier one in the EnumMap, so the size check
        // fails unless every Starter constant was supplied at least once.
        if (characters.size() != Starter.values().length) throw new IllegalStateException("The Bedrock starter character catalog is incomplete");
        // The returned map cannot be modified, but its JsonObject values can; callers such as
        // presetPiece return these objects directly, so they must be copied before they are
        // edited.
        return Map.copyOf(characters);
    }
    /**
     * One GET fetches the five numbered slot profiles and the unnumbered settings profile;
     * parseProfiles expects all six in the result array.
     */
    private static final URI PROFILES = URI.create("https://persona-secondary.franchise.minecraft-services.net/api/v1.0/appearance/retrieve" + "?profilenames=personaProfile1&profilenames=personaProfile2&profilenames=personaProfile3" + "&profilenames=personaProfile4&profilenames=personaProfile5&profilenames=personaProfile");
    private static final URI APPEARANCE = URI.create("https://persona-secondary.franchise.minecraft-services.net/api/v1.0/appearance");
    private static final URI STORE = URI.create("https://store.mktpl.minecraft-services.net/api/v2.0/layout/pages/");
    private static final URI AVATAR = URI.create("https://persona-secondary.franchise.minecraft-services.net/api/v1.0/profile/image/avatar");
    private static final URI MODEL = URI.create("https://persona-secondary.franchise.minecraft-services.net/api/v1.0/profile/image/ModelBinary");
    /**
     * Matches only a complete hyphenated 36-character UUID with no suffix, which is the id format
     * used for cape entries.
     */
    private static final Pattern CAPE_ID = Pattern.compile("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    /**
     * A UUID, a dot and a decimal number. Group 1 is the skin pack id and group 2 is the skin
     * index inside that pack. Entries of this shape are classic skin references kept at the end of
     * universalApp.
     */
    private static final Pattern CLASSIC_ID = Pattern.compile("([0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12})\\.([0-9]+)");
    /**
     * Shared client with a 10 second connect timeout; each request adds its own 15 or 20 second
     * response timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private BedrockCharacterProfiles() {
    }

    /**
     * Runs loadNow on the common pool. Any failure, including a non-2xx status or invalid JSON,
     * completes the future exceptionally with an IllegalStateException that wraps the cause.
     */
    public static CompletableFuture<AccountWardrobe> load(final BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadNow(account);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load Bedrock character profiles", e);
            }
        });
    }

    /**
     * Moves the active marker to an occupied slot without checking a profile hash. Unlike
     * updateProfile it re-sends the slot's profile unchanged and only verifies that the reloaded
     * settings name the requested slot as active.
     */
    public static CompletableFuture<AccountWardrobe> selectSlot(final BedrockAuthManager account, final int slotNumber) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final AccountWardrobe current = loadNow(account);
                final JsonObject requestBody = selectionRequest(current, slotNumber);
                final String authorization = account.getMinecraftSession().getUpToDate().getAuthorizationHeader();
                final HttpRequest request = HttpRequest.newBuilder(APPEARANCE).timeout(Duration.ofSeconds(15)).header("Authorization", authorization).header("session-id", UUID.randomUUID().toString()).header("Content-Type", "application/json").header("Accept", "application/json").PUT(HttpRequest.BodyPublishers.ofString(requestBody.toString())).build();
                final JsonObject response = send(request);
                final JsonObject hashes = object(object(response, "result"), "profileHashes");
                // The service must answer with a hash for the settings profile and one for the
                // selected slot, for example PlayerProfileHash_personaProfile3 when slot 3 is
                // chosen.
                if (!hashes.has("PlayerProfileHash_personaProfile") || !hashes.has("PlayerProfileHash_personaProfile" + slotNumber)) {
                    throw new IOException("Bedrock did not confirm the selected character slot");
                }
                // A fresh read is needed because the PUT response confirms only that hashes exist,
                // not which slot ended up active.
                final ParsedProfiles refreshed = parseProfiles(readProfiles(account));
                if (refreshed.activeSlot() != slotNumber) throw new IOException("Bedrock did not save the selected character slot");
                return new AccountWardrobe(refreshed.slots(), refreshed.activeSlot(), refreshed.profileVersion(), refreshed.settings());
            } catch (Exception e) {
                throw new IllegalStateException("Could not select a Bedrock character slot", e);
            }
        });
    }

    /// Equips or removes one catalogue piece.
    /// The caller supplies the slot's profile hash so a character changed elsewhere is not overwritten.
    public static CompletableFuture<AccountWardrobe> changePiece(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final boolean remove) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> pieceChangeRequest(current, slotNumber, categoryItems, selectedItem, remove));
    }

    public static CompletableFuture<AccountWardrobe> changeLimb(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final BedrockLimbSide side, final boolean remove) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> limbChangeRequest(current, slotNumber, categoryItems, selectedItem, side, remove));
    }

    /**
     * The first test is (neither arms nor legs) or not equippable, because && binds tighter than
     * ||. The item's own recipe, found through recipeFor, must support sides, and so must every
     * equipped id in the same category.
     */
    public static boolean canEditLimbSides(final AccountWardrobe wardrobe, final Slot slot, final List<WardrobeItem> categoryItems, final WardrobeItem item) {
        if (!"persona_arms".equals(item.type()) && !"persona_legs".equals(item.type()) || !item.canEquip()) return false;
        try {
            if (!BedrockLimbSide.supportsSides(string(recipeFor(wardrobe, item), "id"))) return false;
        } catch (final IOException e) {
            return false;
        }
        // allMatch on an empty stream is true, so a slot with nothing equipped from this category
        // does not block side editing.
        return slot.pieceIds().stream()
                .filter(id -> categoryItems.stream().anyMatch(piece -> piece.matches(id)))
                .allMatch(BedrockLimbSide::supportsSides);
    }

    /**
     * ORs the side masks of every entry that matches the item, then requires all bits of the
     * requested side. An item worn as two one-sided entries that together cover both sides
     * therefore counts as equipped on both.
     */
    public static boolean limbEquipped(final Slot slot, final WardrobeItem item, final BedrockLimbSide side) {
        int mask = 0;
        for (final String id : slot.pieceIds()) if (item.matches(id)) mask |= BedrockLimbSide.fromRecipe(id).mask();
        return (mask & side.mask()) == side.mask();
    }

    /**
     * Allowed only for an occupied slot, the ARMS or LEGS category, and a non-empty item list
     * whose types all match that category. At least one equipped entry must overlap the requested
     * side, and every equipped entry from the list must support sides.
     */
    public static boolean canResetLimb(final Slot slot, final Category category, final List<WardrobeItem> items, final BedrockLimbSide side) {
        if (!slot.occupied() || category != Category.ARMS && category != Category.LEGS || items.isEmpty()
                || items.stream().anyMatch(item -> !(category == Category.ARMS ? "persona_arms" : "persona_legs").equals(item.type()))) {
            return false;
        }
        final List<String> equipped = slot.pieceIds().stream().filter(id -> items.stream().anyMatch(item -> item.matches(id))).toList();
        return equipped.stream().allMatch(BedrockLimbSide::supportsSides)
                && equipped.stream().anyMatch(id -> (BedrockLimbSide.fromRecipe(id).mask() & side.mask()) != 0);
    }

    public static CompletableFuture<AccountWardrobe> resetLimb(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final Category category, final List<WardrobeItem> items, final BedrockLimbSide side) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> limbResetRequest(current, slotNumber, category, items, side));
    }

    /// Equips, shifts, or removes an emote without disturbing the other wheel positions.
    public static CompletableFuture<AccountWardrobe> changeEmote(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final int wheelSlot, final boolean remove) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> emoteChangeRequest(current, slotNumber, categoryItems, selectedItem, wheelSlot, remove));
    }

    /// Equips or removes a single Bedrock cape without disturbing the rest of the character recipe.
    public static CompletableFuture<AccountWardrobe> changeCape(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final boolean remove) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> capeChangeRequest(current, slotNumber, categoryItems, selectedItem, remove));
    }

    /// Switches the base entry's wide/slim arm size without changing worn pieces or their colours.
    public static CompletableFuture<AccountWardrobe> changeArmSize(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final String armSize) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> armSizeChangeRequest(current, slotNumber, armSize));
    }

    /// Preserves every non-height piece and equips the selected Bedrock height pair as one edit.
    public static CompletableFuture<AccountWardrobe> changeHeight(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final Height height) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> heightChangeRequest(current, slotNumber, height));
    }

    /// Checks that the equipped piece allows the requested color before writing it.
    public static CompletableFuture<AccountWardrobe> changeColor(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final ColorTarget target, final String color, final List<WardrobeItem> categoryItems) {
        // The first stage runs colorChangeRequest only to validate the inputs and compares the
        // hash before the slower colour-target lookup. The second stage lets updateProfile reload
        // and rebuild the request, so the body written comes from the newest profile.
        return load(account).thenCompose(current -> {
            try {
                colorChangeRequest(current, slotNumber, target, color, categoryItems);
                final Slot slot = current.slots().get(slotNumber - 1);
                if (!slot.profileHash().equals(expectedProfileHash)) throw new IOException("This character changed on your account. Refresh before editing it");
                // Asks only for the requested target, so the returned list contains it exactly
                // when the equipped piece permits that colour.
                return loadColorTargets(account, slot, List.of(target), categoryItems);
            } catch (IOException e) {
                return CompletableFuture.failedFuture(e);
            }
        }).thenCompose(available -> {
            // A failed future here skips the write entirely; no PUT is sent.
            if (!available.contains(target)) return CompletableFuture.failedFuture(new IOException("The equipped character piece does not allow this color change"));
            return updateProfile(account, slotNumber, expectedProfileHash, current -> colorChangeRequest(current, slotNumber, target, color, categoryItems));
        });
    }

    /**
     * Wraps BedrockPersonaColors.load on the common pool and turns its IOException into an
     * IllegalStateException.
     */
    public static CompletableFuture<List<ColorTarget>> loadColorTargets(final BedrockAuthManager account, final Slot slot, final List<ColorTarget> requested, final List<WardrobeItem> categoryItems) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return BedrockPersonaColors.load(account, slot, requested, categoryItems);
            } catch (IOException e) {
                throw new IllegalStateException("Could not load Bedrock character colors", e);
            }
        });
    }

    /**
     * copyActiveRequest requires the target slot to be empty and the active slot to be occupied.
     */
    public static CompletableFuture<AccountWardrobe> copyActiveToSlot(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> copyActiveRequest(current, slotNumber));
    }

    public static CompletableFuture<AccountWardrobe> createStarterCharacter(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final Starter starter) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> createStarterRequest(current, slotNumber, starter));
    }

    public static CompletableFuture<AccountWardrobe> deleteSlot(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash) {
        return updateProfile(account, slotNumber, expectedProfileHash, current -> deleteRequest(current, slotNumber));
    }

    /**
     * Optimistic edit. It rejects a slot outside 1..5 before any network call, reloads, and
     * refuses the edit when the slot's current profileHash differs from expectedProfileHash. It
     * then builds the body with edit, PUTs it, requires hashes for the settings profile and the
     * slot, and reloads again. Both saved personaCollections must equal the ones sent, otherwise
     * the call fails even though the service already accepted the write.
     */
    private static CompletableFuture<AccountWardrobe> updateProfile(final BedrockAuthManager account, final int slotNumber, final String expectedProfileHash, final ProfileEdit edit) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (slotNumber < 1 || slotNumber > 5) throw new IOException("Character slot is out of range");
                final AccountWardrobe current = loadNow(account);
                // The hash compare is what stops an edit from replacing a character that changed
                // on another device since the caller last loaded it.
                if (!current.slots().get(slotNumber - 1).profileHash().equals(expectedProfileHash)) {
                    throw new IOException("This character changed on your account. Refresh before editing it");
                }
                final JsonObject requestBody = edit.apply(current);
                final String authorization = account.getMinecraftSession().getUpToDate().getAuthorizationHeader();
                final HttpRequest request = HttpRequest.newBuilder(APPEARANCE).timeout(Duration.ofSeconds(15)).header("Authorization", authorization).header("session-id", UUID.randomUUID().toString()).header("Content-Type", "application/json").header("Accept", "application/json").PUT(HttpRequest.BodyPublishers.ofString(requestBody.toString())).build();
                final JsonObject hashes = object(object(send(request), "result"), "profileHashes");
                if (!hashes.has("PlayerProfileHash_personaProfile") || !hashes.has("PlayerProfileHash_personaProfile" + slotNumber)) {
                    throw new IOException("Bedrock did not confirm the character edit");
                }
                final AccountWardrobe refreshed = parse(readProfiles(account));
                // Index 0 of appearanceObjects is always the settings profile and index 1 the
                // edited slot, because both editRequest overloads and selectionRequest add them in
                // that order.
                final JsonObject expectedSettings = requestBody.getAsJsonArray("appearanceObjects").get(0).getAsJsonObject().getAsJsonObject("personaAppearance").getAsJsonObject("personaCollection");
                // Gson's JsonObject.equals compares structure, so a server that reorders array
                // entries or drops a property fails this check.
                if (!expectedSettings.equals(refreshed.settingsProfile().getAsJsonObject("personaCollection"))) {
                    throw new IOException("Bedrock did not save the active character slot");
                }
                final JsonObject expected = requestBody.getAsJsonArray("appearanceObjects").get(1).getAsJsonObject().getAsJsonObject("personaAppearance").getAsJsonObject("personaCollection");
                if (!expected.equals(refreshed.slots().get(slotNumber - 1).profile().getAsJsonObject("personaCollection"))) {
                    throw new IOException("Bedrock did not save the character edit");
                }
                return refreshed;
            } catch (Exception e) {
                throw new IllegalStateException("Could not edit the Bedrock character", e);
            }
        });
    }

    /**
     * One authenticated GET followed by parse; no state is cached between calls, so each caller
     * sees the account as it is now.
     */
    private static AccountWardrobe loadNow(final BedrockAuthManager account) throws IOException, InterruptedException {
        return parse(readProfiles(account));
    }

    static AccountWardrobe parse(final JsonObject profiles) throws IOException {
        final ParsedProfiles parsed = parseProfiles(profiles);
        return new AccountWardrobe(parsed.slots(), parsed.activeSlot(), parsed.profileVersion(), parsed.settings());
    }

    /**
     * Fetches an up-to-date session for the authorization header and sends a new random session-id
     * on every request.
     */
    private static JsonObject readProfiles(final BedrockAuthManager account) throws IOException, InterruptedException {
        final String authorization = account.getMinecraftSession().getUpToDate().getAuthorizationHeader();
        final HttpRequest profilesRequest = HttpRequest.newBuilder(PROFILES).timeout(Duration.ofSeconds(15))
                .header("Authorization", authorization).header("session-id", UUID.randomUUID().toString()).header("Accept", "application/json").GET().build();
        return send(profilesRequest);
    }

    /**
     * Re-sends the slot's stored profile unchanged and a copy of the settings whose
     * lastUsedPersonaSlot names this slot. An empty slot is refused, so the active marker cannot
     * point to a slot with no pieces.
     */
    static JsonObject selectionRequest(final AccountWardrobe wardrobe, final int slotNumber) throws IOException {
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size()) throw new IOException("Character slot is out of range");
        final Slot slot = wardrobe.slots().get(slotNumber - 1);
        if (!slot.occupied()) throw new IOException("Character slot has no saved recipe");
        final JsonObject settings = settingsForSlot(wardrobe, slotNumber);
        final JsonArray objects = new JsonArray();
        objects.add(appearanceObject("personaProfile", settings));
        objects.add(appearanceObject("personaProfile" + slotNumber, slot.profile()));
        final JsonObject request = new JsonObject();
        request.add("appearanceObjects", objects);
        return request;
    }

    /// Selects an account skin while taking the arm model from the pack entry.
    public static CompletableFuture<AccountWardrobe> selectClassic(final BedrockAuthManager account, final BedrockOwnedSkinPacks.Item owned, final BedrockClassicSkinPack pack, final BedrockClassicSkinPack.Skin skin) {
        // The skin must belong to the given pack, the owned item's pack id must equal the skin's,
        // and the skin id must not be blank; otherwise the future fails without any network call.
        if (!pack.skins().contains(skin) || !owned.packId().equals(skin.packId()) || skin.skinId().isBlank()) {
            return CompletableFuture.failedFuture(new IOException("Invalid account skin selection"));
        }
        return load(account).thenCompose(before -> {
            // activeSlot is 0 when the settings name no known slot, so this also covers an account
            // without an active character.
            final int slot = before.activeSlot();
            if (slot < 1 || slot > before.slots().size()) return CompletableFuture.failedFuture(new IOException("Select a character slot first"));
            // The hash passed on comes from the first load; updateProfile reloads, so the lambda
            // checks again that the same slot is active and its collection is unchanged since
            // before.
            return updateProfile(account, slot, before.slots().get(slot - 1).profileHash(), current -> {
                if (current.activeSlot() != slot) throw new IOException("The active character changed. Select the skin again");
                if (!current.slots().get(slot - 1).profile().getAsJsonObject("personaCollection").equals(before.slots().get(slot - 1).profile().getAsJsonObject("personaCollection"))) {
                    throw new IOException("This character changed on your account. Select the skin again");
                }
                return classicSelectionRequest(current, slot, skin);
            });
        });
    }

    /**
     * Turns the slot into a classic skin selection. The base entry gets skin true and cs_arm from
     * the skin's slim flag, and the profile version is overwritten. Every existing classic
     * reference is dropped and one new entry with the skin's recipe id is appended last. Example:
     * [base, hair, P.3] becomes [base, hair, Q.0] after selecting skin 0 of pack Q.
     */
    static JsonObject classicSelectionRequest(final AccountWardrobe wardrobe, final int slotNumber, final BedrockClassicSkinPack.Skin skin) throws IOException {
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || skin.skinId().isBlank() || skin.index() < 0) {
            throw new IOException("Invalid account skin selection");
        }
        final JsonObject edited = wardrobe.slots().get(slotNumber - 1).profile().deepCopy();
        final JsonObject collection = object(edited, "personaCollection");
        final JsonArray entries = array(collection, "universalApp");
        // A slot whose first entry lacks a skin property has no base entry to flag, so the edit is
        // refused.
        if (entries.isEmpty() || !entries.get(0).isJsonObject() || !entries.get(0).getAsJsonObject().has("skin")) {
            throw new IOException("Create a character before selecting an account skin");
        }
        final JsonObject header = entries.get(0).getAsJsonObject();
        // Slot.classic reads this boolean; personaEditRequest later sets it back to false when a
        // persona piece is edited.
        header.addProperty("skin", true);
        header.addProperty("cs_arm", skin.slim() ? "slim" : "wide");
        edited.addProperty("version", "0.1.0");
        final JsonArray retained = new JsonArray();
        for (final JsonElement entry : entries) {
            if (entry.isJsonObject() && CLASSIC_ID.matcher(string(entry.getAsJsonObject(), "id")).matches()) continue;
            retained.add(entry.deepCopy());
        }
        final JsonObject selected = new JsonObject();
        selected.addProperty("id", skin.recipeId());
        retained.add(selected);
        collection.add("universalApp", retained);
        return editRequest(slotNumber, settingsForSlot(wardrobe, slotNumber), edited);
    }

    /**
     * The copied profile is the active slot's own object; appearanceObject deep-copies its version
     * and collection, so the wardrobe passed in is not changed.
     */
    static JsonObject copyActiveRequest(final AccountWardrobe wardrobe, final int slotNumber) throws IOException {
        requireEmptySlot(wardrobe, slotNumber);
        if (wardrobe.activeSlot() < 1 || wardrobe.activeSlot() > wardrobe.slots().size()
                || !wardrobe.slots().get(wardrobe.activeSlot() - 1).occupied()) {
            throw new IOException("Select a saved character to copy first");
        }
        return editRequest(slotNumber, settingsForSlot(wardrobe, slotNumber), wardrobe.slots().get(wardrobe.activeSlot() - 1).profile());
    }

    /**
     * The starter recipe is shared catalogue state; it is safe to pass here only because
     * appearanceObject copies it rather than storing it.
     */
    static JsonObject createStarterRequest(final AccountWardrobe wardrobe, final int slotNumber, final Starter starter) throws IOException {
        requireEmptySlot(wardrobe, slotNumber);
        return editRequest(slotNumber, settingsForSlot(wardrobe, slotNumber), STARTER_CHARACTERS.get(starter));
    }

    /**
     * Occupied means the slot has at least one entry with an id and no skin property, so a slot
     * holding only a base entry counts as empty.
     */
    private static void requireEmptySlot(final AccountWardrobe wardrobe, final int slotNumber) throws IOException {
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || wardrobe.slots().get(slotNumber - 1).occupied()) {
            throw new IOException("Choose an empty character slot");
        }
    }

    /// Keeps the base entry while removing every other piece.
    /// If the deleted slot is the active one, the active marker moves to another saved character in the same write.
    static JsonObject deleteRequest(final AccountWardrobe wardrobe, final int slotNumber) throws IOException {
        // Deleting an empty slot is refused. A slot is cleared rather than removed, because the
        // service always keeps five numbered slots.
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !wardrobe.slots().get(slotNumber - 1).occupied()) {
            throw new IOException("Choose a saved character to delete");
        }
        final JsonObject edited = wardrobe.slots().get(slotNumber - 1).profile().deepCopy();
        final JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        if (entries.isEmpty() || !entries.get(0).isJsonObject() || !entries.get(0).getAsJsonObject().has("skin")) {
            throw new IOException("This character has no base appearance");
        }
        // The base entry is copied before the array is emptied; afterwards the slot has no piece
        // ids, so Slot.occupied reports it as empty.
        final JsonObject base = entries.get(0).getAsJsonObject().deepCopy();
        while (!entries.isEmpty()) entries.remove(0);
        entries.add(base);
        int activeSlot = wardrobe.activeSlot();
        if (activeSlot == slotNumber) {
            // Picks the lowest-numbered other occupied slot. If none exists, the delete is refused
            // rather than leaving the account with no active character.
            activeSlot = wardrobe.slots().stream()
                    .filter(slot -> slot.number() != slotNumber && slot.occupied())
                    .mapToInt(Slot::number)
                    .findFirst()
                    .orElseThrow(() -> new IOException("Keep one saved character before deleting this one"));
        }
        // If the active slot did not move, the settings go out unchanged; otherwise they are a
        // copy pointing at the replacement slot.
        final JsonObject settings = activeSlot == wardrobe.activeSlot()
                ? wardrobe.settingsProfile()
                : settingsForSlot(wardrobe, activeSlot);
        final JsonObject request = editRequest(slotNumber, settings, edited);
        // The settings object of the request carries the offlineUpdate flag.
        request.getAsJsonArray("appearanceObjects").get(0).getAsJsonObject()
                .getAsJsonObject("personaAppearance").addProperty("offlineUpdate", true);
        return request;
    }

    /**
     * Works on a deep copy, so the wardrobe's settings object stays unchanged. The value written
     * follows the persona_profile_personaN form that parseProfiles reads back; for slot 2 it is
     * persona_profile_persona2.
     */
    private static JsonObject settingsForSlot(final AccountWardrobe wardrobe, final int slotNumber) throws IOException {
        final JsonObject settings = wardrobe.settingsProfile().deepCopy();
        final JsonArray settingsEntries = array(object(settings, "personaCollection"), "universalApp");
        if (settingsEntries.isEmpty() || !settingsEntries.get(0).isJsonObject()) throw new IOException("Bedrock account settings have no active slot");
        settingsEntries.get(0).getAsJsonObject().addProperty("lastUsedPersonaSlot", "persona_profile_persona" + slotNumber);
        return settings;
    }

    /// Removes the equipped piece of the category, or replaces it with the selected one so a category holds a single piece.
    static JsonObject pieceChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final boolean remove) throws IOException {
        // Treats the category as holding one piece: the first entry matching any category item is
        // the one replaced or removed.
        if (!remove && !selectedItem.canEquip()) throw new IOException("Acquire this wardrobe item before equipping it");
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !categoryItems.contains(selectedItem)) {
            throw new IOException("Invalid character piece selection");
        }
        final Slot target = wardrobe.slots().get(slotNumber - 1);
        if (!target.occupied()) throw new IOException("Create a character before editing its pieces");
        final JsonObject edited = target.profile().deepCopy();
        final JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        // matchingPieceIndex returns the first matching entry only; further matches from the same
        // category remain untouched.
        final int existing = matchingPieceIndex(entries, categoryItems);
        final String existingId = existing < 0 ? "" : string(entries.get(existing).getAsJsonObject(), "id");
        if (!remove) {
            if (selectedItem.matches(existingId)) throw new IOException("This piece is already equipped");
            // Looks for an entry to reuse in this order: any slot already wearing the item, which
            // keeps its saved colours and extra fields; then a starter preset; then a bare
            // catalogue recipe.
            JsonObject source = null;
            for (final Slot slot : wardrobe.slots()) {
                for (final JsonElement entry : array(object(slot.profile(), "personaCollection"), "universalApp")) {
                    if (entry.isJsonObject() && selectedItem.matches(string(entry.getAsJsonObject(), "id"))) {
                        source = entry.getAsJsonObject();
                        break;
                    }
                }
                if (source != null) break;
            }
            if (source == null) source = presetPiece(selectedItem);
            if (source == null) {
                source = catalogRecipe(selectedItem);
                // A new catalogue recipe keeps the colours of the piece it replaces.
                if (existing >= 0 && entries.get(existing).getAsJsonObject().has("col")) {
                    source.add("col", entries.get(existing).getAsJsonObject().get("col").deepCopy());
                }
            }
            // Example: [base, hair, a/e, b/e, c/e, d/e] has its wheel at index 2, so a new top
            // yields [base, hair, top, a/e, b/e, c/e, d/e]. With no wheel the piece is appended at
            // the end.
            if (existing < 0) {
                // New pieces are inserted just before the emote wheel entries.
                final int wheel = emoteStart(entries, List.of());
                if (wheel < 0) {
                    entries.add(source.deepCopy());
                } else {
                    final JsonArray reordered = new JsonArray();
                    for (int index = 0; index <= entries.size(); index++) {
                        if (index == wheel) reordered.add(source.deepCopy());
                        if (index < entries.size()) reordered.add(entries.get(index));
                    }
                    object(edited, "personaCollection").add("universalApp", reordered);
                }
            } else {
                entries.set(existing, source.deepCopy());
            }
        } else {
            // Removal needs the equipped piece to be the selected item, not just another member of
            // the category.
            if (existing < 0 || !selectedItem.matches(existingId)) throw new IOException("This piece is not equipped in the selected character");
            entries.remove(existing);
        }
        return personaEditRequest(wardrobe, slotNumber, edited);
    }

    /// Equips or removes the selected arm or leg piece on one side of the character.
    static JsonObject limbChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final BedrockLimbSide side, final boolean remove) throws IOException {
        // All category items must share the selected item's type, arms or legs, so a mixed list
        // cannot strip pieces from the other limb.
        if (!remove && !selectedItem.canEquip()) throw new IOException("Acquire this wardrobe item before equipping it");
        final String type = selectedItem.type();
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !categoryItems.contains(selectedItem)
                || !"persona_arms".equals(type) && !"persona_legs".equals(type)
                || categoryItems.stream().anyMatch(item -> !type.equals(item.type()))) {
            throw new IOException("Invalid character limb selection");
        }
        final Slot slot = wardrobe.slots().get(slotNumber - 1);
        if (!slot.occupied()) throw new IOException("Create a character before editing its limbs");
        if (remove && !limbEquipped(slot, selectedItem, side)) throw new IOException("This piece is not equipped on the selected limbs");
        final JsonObject edited = slot.profile().deepCopy();
        final JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        JsonObject source = null;
        JsonElement previousColors = null;
        // Finds a stored copy of the selected item to reuse, and the colours of an entry that
        // overlaps the chosen side. When removing, only entries of the selected item are looked
        // at. If several entries overlap the side, the last one read supplies the colours.
        for (final JsonElement element : entries) {
            final JsonObject entry = element.getAsJsonObject();
            final String id = string(entry, "id");
            final boolean category = categoryItems.stream().anyMatch(item -> item.matches(id));
            if (!category || remove && !selectedItem.matches(id)) continue;
            if (selectedItem.matches(id)) source = entry.deepCopy();
            final int mask = BedrockLimbSide.fromRecipe(id).mask();
            if ((mask & side.mask()) != 0 && entry.has("col")) previousColors = entry.get("col");
        }
        // When adding, every category entry loses the chosen side, so the new piece replaces
        // whatever was there; when removing, only the selected item's entries lose it.
        final JsonArray kept = withoutLimbSide(entries,
                id -> categoryItems.stream().anyMatch(item -> item.matches(id)) && (!remove || selectedItem.matches(id)),
                side);
        if (!remove) {
            if (source == null) source = recipeFor(wardrobe, selectedItem).deepCopy();
            // The reused or catalogue recipe is re-tagged with a side-specific id by
            // BedrockLimbSide.recipe before it is inserted.
            source.addProperty("id", side.recipe(string(source, "id")));
            if (!source.has("col") && previousColors != null) source.add("col", previousColors.deepCopy());
            // New limb pieces are inserted immediately before the emote wheel entries.
            final int wheel = emoteStart(kept, List.of());
            kept.asList().add(wheel < 0 ? kept.size() : wheel, source);
        }
        object(edited, "personaCollection").add("universalApp", kept);
        return personaEditRequest(wardrobe, slotNumber, edited);
    }

    /**
     * canResetLimb runs on the slot before any copying, so a reset that would change nothing fails
     * early.
     */
    static JsonObject limbResetRequest(final AccountWardrobe wardrobe, final int slotNumber, final Category category, final List<WardrobeItem> items, final BedrockLimbSide side) throws IOException {
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !canResetLimb(wardrobe.slots().get(slotNumber - 1), category, items, side)) {
            throw new IOException("This character has no removable piece on the selected limbs");
        }
        final JsonObject edited = wardrobe.slots().get(slotNumber - 1).profile().deepCopy();
        final JsonObject collection = object(edited, "personaCollection");
        collection.add("universalApp", withoutLimbSide(array(collection, "universalApp"), id -> items.stream().anyMatch(item -> item.matches(id)), side));
        return personaEditRequest(wardrobe, slotNumber, edited);
    }

    /**
     * Returns a new array of deep copies. For a matching entry, the side's bits are cleared from
     * its mask: if bits remain, the entry is kept with an id rebuilt for the remaining side; if
     * none remain, it is dropped. Non-matching entries are kept unchanged.
     */
    private static JsonArray withoutLimbSide(final JsonArray entries, final Predicate<String> matches, final BedrockLimbSide side) throws IOException {
        final JsonArray kept = new JsonArray();
        for (final JsonElement element : entries) {
            final JsonObject entry = element.getAsJsonObject().deepCopy();
            final String id = string(entry, "id");
            if (!matches.test(id)) {
                kept.add(entry);
                continue;
            }
            final int remaining = BedrockLimbSide.fromRecipe(id).mask() & ~side.mask();
            if (remaining != 0) {
                entry.addProperty("id", BedrockLimbSide.fromMask(remaining).recipe(id));
                kept.add(entry);
            }
        }
        return kept;
    }

    /**
     * The wheel is always four consecutive entries, with positions 0..3; an unused position holds
     * an entry whose id is only /e.
     */
    static JsonObject emoteChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final int wheelSlot, final boolean remove) throws IOException {
        if (!remove && !selectedItem.canEquip()) throw new IOException("Acquire this wardrobe item before equipping it");
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || wheelSlot < 0 || wheelSlot >= 4
                || !categoryItems.contains(selectedItem) || categoryItems.stream().anyMatch(item -> !"persona_emote".equals(item.type()))) {
            throw new IOException("Invalid emote selection");
        }
        final Slot target = wardrobe.slots().get(slotNumber - 1);
        if (!target.occupied()) throw new IOException("Create a character before editing its emotes");
        final JsonObject edited = target.profile().deepCopy();
        JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        // With no wheel found, four empty placeholders are inserted at emoteEnd, which is before
        // any trailing classic references, and editing continues on the rebuilt array.
        int start = emoteStart(entries, categoryItems);
        if (start < 0) {
            final JsonArray reordered = new JsonArray();
            start = emoteEnd(entries);
            for (int index = 0; index <= entries.size(); index++) {
                if (index == start) for (int slot = 0; slot < 4; slot++) reordered.add(emptyEmote());
                if (index < entries.size()) reordered.add(entries.get(index).deepCopy());
            }
            object(edited, "personaCollection").add("universalApp", reordered);
            entries = reordered;
        } else if (emoteEnd(entries) - start != 4) {
            throw new IOException("This character has an incomplete emote wheel");
        }
        final String equippedId = string(entries.get(start + wheelSlot).getAsJsonObject(), "id");
        if (remove) {
            if (!selectedItem.matches(equippedId)) throw new IOException("This emote is not in the selected wheel position");
            entries.set(start + wheelSlot, emptyEmote());
        } else {
            if (selectedItem.matches(equippedId)) throw new IOException("This emote is already in the selected wheel position");
            final JsonObject source = recipeFor(wardrobe, selectedItem).deepCopy();
            // An emote already on the wheel is cleared from its old position, so it is moved rather than duplicated.
            for (int index = 0; index < 4; index++) {
                if (selectedItem.matches(string(entries.get(start + index).getAsJsonObject(), "id"))) {
                    entries.set(start + index, emptyEmote());
                }
            }
            entries.set(start + wheelSlot, source.deepCopy());
        }
        // Uses editRequest rather than personaEditRequest, so the base entry's skin flag is left
        // as it was.
        return editRequest(wardrobe, slotNumber, edited);
    }

    /**
     * A cape entry's id is the bare pack UUID. Replacement keeps the old position; a new cape goes
     * before the emote wheel. Like emote edits, it leaves the skin flag alone.
     */
    static JsonObject capeChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final List<WardrobeItem> categoryItems, final WardrobeItem selectedItem, final boolean remove) throws IOException {
        if (!remove && !selectedItem.canEquip()) throw new IOException("Acquire this wardrobe item before equipping it");
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !categoryItems.contains(selectedItem)
                || categoryItems.stream().anyMatch(item -> !"persona_capes".equals(item.type()))) {
            throw new IOException("Invalid cape selection");
        }
        final Slot target = wardrobe.slots().get(slotNumber - 1);
        if (!target.occupied()) throw new IOException("Create a character before editing its cape");
        final JsonObject edited = target.profile().deepCopy();
        final JsonObject collection = object(edited, "personaCollection");
        final JsonArray entries = array(collection, "universalApp");
        // Only entries whose whole id is a UUID and that match a category item count as capes;
        // finding two means the slot's state is ambiguous, so the edit is refused.
        int existing = -1;
        for (int index = 0; index < entries.size(); index++) {
            if (!entries.get(index).isJsonObject()) continue;
            final String id = string(entries.get(index).getAsJsonObject(), "id");
            if (CAPE_ID.matcher(id).matches() && categoryItems.stream().anyMatch(item -> item.matches(id))) {
                if (existing >= 0) throw new IOException("This character has multiple saved capes");
                existing = index;
            }
        }
        if (remove) {
            if (existing < 0 || !selectedItem.matches(string(entries.get(existing).getAsJsonObject(), "id"))) {
                throw new IOException("This cape is not equipped in the selected character");
            }
            entries.remove(existing);
        } else {
            // The pack id becomes the entry id, so it must itself be a complete UUID.
            if (!CAPE_ID.matcher(selectedItem.packId()).matches()) throw new IOException("This cape has no complete pack ID");
            if (existing >= 0 && selectedItem.matches(string(entries.get(existing).getAsJsonObject(), "id"))) {
                throw new IOException("This cape is already equipped");
            }
            final JsonObject cape = new JsonObject();
            cape.addProperty("id", selectedItem.packId());
            if (existing >= 0) {
                entries.set(existing, cape);
            } else {
                final int emotes = emoteStart(entries, List.of());
                final int insertion = emotes < 0 ? entries.size() : emotes;
                final JsonArray reordered = new JsonArray();
                for (int index = 0; index <= entries.size(); index++) {
                    if (index == insertion) reordered.add(cape);
                    if (index < entries.size()) reordered.add(entries.get(index).deepCopy());
                }
                collection.add("universalApp", reordered);
            }
        }
        return editRequest(wardrobe, slotNumber, edited);
    }

    /**
     * Reports a height only when both ids of exactly one option are present. If no pair is
     * complete, or two pairs are, the result is empty.
     */
    public static Optional<Height> height(final Slot slot) {
        Height selected = null;
        for (final Height option : Height.values()) {
            if (!slot.pieceIds().contains(option.firstId) || !slot.pieceIds().contains(option.secondId)) continue;
            if (selected != null) return Optional.empty();
            selected = option;
        }
        return Optional.ofNullable(selected);
    }

    /**
     * The requested size and the slot's current arm must each be wide or slim, and they must
     * differ. Only the base entry's arm property changes; this is separate from cs_arm, which
     * classic selection writes.
     */
    static JsonObject armSizeChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final String armSize) throws IOException {
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !"wide".equals(armSize) && !"slim".equals(armSize)) {
            throw new IOException("Invalid arm size");
        }
        final Slot target = wardrobe.slots().get(slotNumber - 1);
        if (!target.occupied() || !"wide".equals(target.arm()) && !"slim".equals(target.arm())) {
            throw new IOException("This character has no editable arm size");
        }
        if (armSize.equals(target.arm())) throw new IOException("This arm size is already equipped");
        final JsonObject edited = target.profile().deepCopy();
        final JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        if (entries.isEmpty() || !entries.get(0).isJsonObject() || !entries.get(0).getAsJsonObject().has("skin")) {
            throw new IOException("This character has no base entry");
        }
        entries.get(0).getAsJsonObject().addProperty("arm", armSize);
        return personaEditRequest(wardrobe, slotNumber, edited);
    }

    /**
     * height(target) must find exactly one complete pair. Both of its ids are removed, and any id
     * from another option makes the edit fail. The new pair is then inserted before the emote
     * wheel.
     */
    static JsonObject heightChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final Height height) throws IOException {
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || height == null) {
            throw new IOException("Invalid character height");
        }
        final Slot target = wardrobe.slots().get(slotNumber - 1);
        final Height previous = height(target).orElseThrow(() -> new IOException("This character has no known height recipe"));
        if (previous == height) throw new IOException("This height is already equipped");
        final JsonObject edited = target.profile().deepCopy();
        final JsonObject collection = object(edited, "personaCollection");
        final JsonArray entries = array(collection, "universalApp");
        final JsonArray remaining = new JsonArray();
        int removed = 0;
        for (final JsonElement entry : entries) {
            if (!entry.isJsonObject()) {
                remaining.add(entry.deepCopy());
                continue;
            }
            final String id = string(entry.getAsJsonObject(), "id");
            if (previous.contains(id)) {
                removed++;
            } else {
                for (final Height option : Height.values()) {
                    if (option.contains(id)) throw new IOException("This character has conflicting height entries");
                }
                remaining.add(entry.deepCopy());
            }
        }
        // Exactly two entries must be removed; a duplicated height id would make this 3 and fail
        // the edit.
        if (removed != 2) throw new IOException("This character has an incomplete height recipe");
        final int emotes = emoteStart(remaining, List.of());
        final int insertion = emotes < 0 ? remaining.size() : emotes;
        final JsonArray reordered = new JsonArray();
        for (int index = 0; index <= remaining.size(); index++) {
            if (index == insertion) {
                final JsonObject first = new JsonObject();
                first.addProperty("id", height.firstId);
                reordered.add(first);
                final JsonObject second = new JsonObject();
                second.addProperty("id", height.secondId);
                reordered.add(second);
            }
            if (index < remaining.size()) reordered.add(remaining.get(index));
        }
        collection.add("universalApp", reordered);
        return personaEditRequest(wardrobe, slotNumber, edited);
    }

    /**
     * Always returns four ids in wheel order, using "" where the slot has no wheel. Passing the
     * emote category items lets ids without an emote suffix still count as wheel entries.
     */
    public static List<String> emoteIds(final Slot slot, final List<WardrobeItem> categoryItems) {
        final JsonArray entries = array(object(slot.profile(), "personaCollection"), "universalApp");
        final int start = emoteStart(entries, categoryItems);
        final List<String> ids = new ArrayList<>(4);
        for (int index = 0; index < 4; index++) {
            ids.add(start < 0 || start + index >= emoteEnd(entries) ? "" : string(entries.get(start + index).getAsJsonObject(), "id"));
        }
        return List.copyOf(ids);
    }

    public static boolean hasPresetPiece(final WardrobeItem item) {
        return presetPiece(item) != null;
    }

    /**
     * Scans starters in enum order and returns the matching entry itself, not a copy;
     * pieceChangeRequest and the other callers deep-copy it before inserting it.
     */
    private static JsonObject presetPiece(final WardrobeItem item) {
        for (final Starter starter : Starter.values()) {
            for (final JsonElement entry : array(object(STARTER_CHARACTERS.get(starter), "personaCollection"), "universalApp")) {
                if (entry.isJsonObject() && item.matches(string(entry.getAsJsonObject(), "id"))) return entry.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Prefers an entry already saved in any slot, in slot order, then a starter preset, then a
     * catalogue recipe built from the pack id.
     */
    private static JsonObject recipeFor(final AccountWardrobe wardrobe, final WardrobeItem item) throws IOException {
        for (final Slot slot : wardrobe.slots()) {
            for (final JsonElement entry : array(object(slot.profile(), "personaCollection"), "universalApp")) {
                if (entry.isJsonObject() && item.matches(string(entry.getAsJsonObject(), "id"))) return entry.getAsJsonObject();
            }
        }
        final JsonObject preset = presetPiece(item);
        return preset != null ? preset : catalogRecipe(item);
    }

    /**
     * The pack id must parse as a UUID. The suffix depends on the piece type and on whether
     * BedrockPersonaProfile.defaultType knows the pack id. Example: an owned hair with pack P
     * gives id P, and an emote that is not built in gives P/e.
     */
    static JsonObject catalogRecipe(final WardrobeItem item) throws IOException {
        try {
            UUID.fromString(item.packId());
        } catch (final IllegalArgumentException e) {
            throw new IOException("This wardrobe item has an invalid pack ID", e);
        }
        final JsonObject recipe = new JsonObject();
        final boolean builtin = BedrockPersonaProfile.defaultType(item.packId()) != null;
        final String suffix = "persona_emote".equals(item.type())
                ? builtin ? "/de" : "/e"
                // Other pieces: /d when built in, no suffix when owned, /f otherwise.
                : builtin ? "/d" : item.owned() ? "" : "/f";
        recipe.addProperty("id", item.packId() + suffix);
        return recipe;
    }

    /**
     * Walks backwards from emoteEnd while ids end in /e or /de or match a category item, and
     * returns the first wheel index, or -1 if none. Example: [base, x, a/e, /e, b/de, c/e, Q.2]
     * has emoteEnd 6, and start stops at 2.
     */
    private static int emoteStart(final JsonArray entries, final List<WardrobeItem> categoryItems) {
        final int end = emoteEnd(entries);
        int start = end;
        while (start > 0 && entries.get(start - 1).isJsonObject()) {
            final String id = string(entries.get(start - 1).getAsJsonObject(), "id");
            if (id.endsWith("/e") || id.endsWith("/de") || categoryItems.stream().anyMatch(item -> item.matches(id))) start--;
            else break;
        }
        return start == end ? -1 : start;
    }

    /**
     * Index just past the last non-classic entry: trailing ids of the uuid.number form are
     * skipped, so the emote wheel is found ahead of them.
     */
    private static int emoteEnd(final JsonArray entries) {
        int end = entries.size();
        while (end > 0 && entries.get(end - 1).isJsonObject()
                && CLASSIC_ID.matcher(string(entries.get(end - 1).getAsJsonObject(), "id")).matches()) {
            end--;
        }
        return end;
    }

    /**
     * Clears the base entry's skin flag, so a slot edited through this method stops being reported
     * as classic.
     */
    private static JsonObject personaEditRequest(final AccountWardrobe wardrobe, final int slotNumber, final JsonObject edited) throws IOException {
        final JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        if (entries.isEmpty() || !entries.get(0).isJsonObject()) throw new IOException("This character has no base entry");
        entries.get(0).getAsJsonObject().addProperty("skin", false);
        return editRequest(wardrobe, slotNumber, edited);
    }

    /**
     * Placeholder for an unused wheel position; emoteStart counts it as part of the wheel because
     * its id ends in /e.
     */
    private static JsonObject emptyEmote() {
        final JsonObject entry = new JsonObject();
        entry.addProperty("id", "/e");
        return entry;
    }

    /**
     * SKIN writes the base entry's skcol, which must already exist. Other targets tint the first
     * piece matching the category. If that piece has no col array, one of four #0 channels is
     * created. Example: SCLERA has channel 2, so col[2] is replaced and the other three are kept.
     */
    static JsonObject colorChangeRequest(final AccountWardrobe wardrobe, final int slotNumber, final ColorTarget target, final String color, final List<WardrobeItem> categoryItems) throws IOException {
        final List<String> palette = target.palette();
        if (slotNumber < 1 || slotNumber > wardrobe.slots().size() || !palette.contains(color)) {
            throw new IOException("Invalid character color");
        }
        if (!wardrobe.slots().get(slotNumber - 1).occupied()) throw new IOException("Create a character before editing its colors");
        final JsonObject edited = wardrobe.slots().get(slotNumber - 1).profile().deepCopy();
        final JsonArray entries = array(object(edited, "personaCollection"), "universalApp");
        if (entries.isEmpty() || !entries.get(0).isJsonObject()) throw new IOException("This character has no base appearance");
        if (target == ColorTarget.SKIN) {
            final JsonObject base = entries.get(0).getAsJsonObject();
            if (!base.has("skcol")) throw new IOException("This character has no skin color");
            base.addProperty("skcol", color);
        } else {
            final String type = target.pieceType;
            // The category list must be non-empty and all of the target's piece type, because
            // matchingPieceIndex would otherwise tint the first piece of an unrelated category.
            if (categoryItems.isEmpty() || categoryItems.stream().anyMatch(item -> !type.equals(item.type()))) {
                // A matching category is required; the whole character is never scanned instead.
                throw new IOException("Character color needs the matching piece category");
            }
            final int index = matchingPieceIndex(entries, categoryItems);
            if (index < 0) throw new IOException("This character has no matching piece to tint");
            final JsonObject piece = entries.get(index).getAsJsonObject();
            final JsonArray colors = piece.has("col") ? array(piece, "col") : new JsonArray(4);
            if (!piece.has("col")) {
                for (int i = 0; i < 4; i++) colors.add("#0");
                piece.add("col", colors);
            }
            // A col array that already existed with a length other than four is refused rather
            // than resized.
            if (colors.size() != 4) throw new IOException("This character piece has no native color channels");
            colors.set(target.channel(), new JsonPrimitive(color));
        }
        return personaEditRequest(wardrobe, slotNumber, edited);
    }

    private static JsonObject editRequest(final AccountWardrobe wardrobe, final int slotNumber, final JsonObject edited) throws IOException {
        return editRequest(slotNumber, wardrobe.settingsProfile(), edited);
    }

    /**
     * The settings object comes first and the edited slot second; updateProfile relies on this
     * order when it compares the saved result.
     */
    private static JsonObject editRequest(final int slotNumber, final JsonObject settings, final JsonObject edited) throws IOException {
        final JsonArray objects = new JsonArray();
        objects.add(appearanceObject("personaProfile", settings));
        objects.add(appearanceObject("personaProfile" + slotNumber, edited));
        final JsonObject request = new JsonObject();
        request.add("appearanceObjects", objects);
        return request;
    }

    /**
     * Index of the first object entry whose id matches any category item, or -1 when none does.
     */
    private static int matchingPieceIndex(final JsonArray entries, final List<WardrobeItem> categoryItems) {
        for (int index = 0; index < entries.size(); index++) {
            if (!entries.get(index).isJsonObject()) continue;
            final String id = string(entries.get(index).getAsJsonObject(), "id");
            if (categoryItems.stream().anyMatch(item -> item.matches(id))) return index;
        }
        return -1;
    }

    /**
     * Copies only version and personaCollection; other fields of a stored profile, such as its
     * profileHash and slotname, are left out of the request.
     */
    private static JsonObject appearanceObject(final String name, final JsonObject profile) throws IOException {
        if (!profile.has("version") || !profile.has("personaCollection")) {
            throw new IOException("Bedrock character profile is incomplete");
        }
        final JsonObject appearance = new JsonObject();
        appearance.add("version", profile.get("version").deepCopy());
        appearance.add("personaCollection", profile.get("personaCollection").deepCopy());
        final JsonObject object = new JsonObject();
        object.addProperty("profileName", name);
        object.add("personaAppearance", appearance);
        return object;
    }

    /**
     * POSTs a fixed body with empty entitlements and versions to the category's store page and
     * flattens the layout into items with catalogItems.
     */
    public static CompletableFuture<List<WardrobeItem>> loadItems(final BedrockAuthManager account, final Category category) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final String authorization = account.getMinecraftSession().getUpToDate().getAuthorizationHeader();
                final HttpRequest request = HttpRequest.newBuilder(STORE.resolve(category.page()))
                        .timeout(Duration.ofSeconds(15)).header("Authorization", authorization)
                        .header("Content-Type", "application/json").header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{\"entitlements\":[],\"inventoryVersion\":\"\",\"listVersion\":\"\"}")).build();
                return catalogItems(send(request));
            } catch (Exception e) {
                throw new IllegalStateException("Could not load Bedrock wardrobe items", e);
            }
        });
    }

    /**
     * Returns the PNG base64-encoded. The status must be 2xx, the size must be between 8 bytes and
     * 2 MiB, and the body must start with the PNG signature bytes.
     */
    public static CompletableFuture<String> loadActiveAvatar(final BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final String authorization = account.getMinecraftSession().getUpToDate().getAuthorizationHeader();
                final HttpRequest request = HttpRequest.newBuilder(AVATAR).timeout(Duration.ofSeconds(15))
                        .header("Authorization", authorization).header("Accept", "image/png").GET().build();
                final HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
                final byte[] image = response.body();
                if (response.statusCode() / 100 != 2 || image.length < 8 || image.length > 2 * 1024 * 1024
                        || image[0] != (byte) 0x89 || image[1] != 'P' || image[2] != 'N' || image[3] != 'G') {
                    throw new IOException("Bedrock did not return a valid character preview");
                }
                return Base64.getEncoder().encodeToString(image);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load Bedrock character preview", e);
            }
        });
    }

    /// Fetches and converts the active character's model asynchronously.
    public static CompletableFuture<PreparedCharacter> loadActiveModel(final BedrockAuthManager account) {
        // Loads the active slot and builds either a classic or a persona character, then reloads
        // the account with validateActive so a character changed during the slow download is not
        // returned.
        return CompletableFuture.supplyAsync(() -> {
            try {
                final AccountWardrobe before = loadNow(account);
                if (before.activeSlot() < 1 || before.activeSlot() > before.slots().size()) {
                    throw new IOException("Select a character slot first");
                }
                final Slot active = before.slots().get(before.activeSlot() - 1);
                if (!active.occupied() || active.profileHash().isBlank()) {
                    throw new IOException("The active character has no saved appearance");
                }
                if (active.classic()) {
                    final List<BedrockOwnedSkinPacks.Item> owned = BedrockOwnedSkinPacks.list(account).join();
                    // Exactly one uuid.number reference must be present; group 1 selects the owned
                    // pack, compared case-insensitively, and group 2 is parsed as the skin index
                    // within it.
                    final List<Matcher> candidates = active.pieceIds().stream().map(CLASSIC_ID::matcher).filter(Matcher::matches).toList();
                    if (candidates.size() != 1) {
                        throw new IOException("This classic selection has no downloadable skin-pack reference");
                    }
                    final Matcher reference = candidates.getFirst();
                    final BedrockOwnedSkinPacks.Item selected = owned.stream()
                            .filter(item -> item.packId().equalsIgnoreCase(reference.group(1)))
                            .findFirst()
                            .orElseThrow(() -> new IOException("The active classic skin pack is not available on this account"));
                    final BedrockClassicSkinPack pack = BedrockOwnedSkinPacks.load(account, selected).join();
                    final int index = Integer.parseInt(reference.group(2));
                    final BedrockClassicSkinPack.Skin skin = pack.skins().stream()
                            .filter(value -> value.index() == index)
                            .findFirst()
                            .orElseThrow(() -> new IOException("The saved classic skin is not supported by this pack"));
                    validateActive(account, active);
                    return new PreparedClassicCharacter(active, pack, skin);
                }
                final List<WardrobeItem> catalog = new ArrayList<>();
                // The store catalogue is fetched only when some piece id is neither a default,
                // empty-emote nor classic form. Categories are requested four at a time, so the 17
                // categories take five rounds of 4, 4, 4, 4 and 1, and each round is joined before
                // the next starts.
                if (active.pieceIds().stream().anyMatch(id -> !id.endsWith("/d") && !id.endsWith("/de")
                        && !id.endsWith("/dl") && !id.endsWith("/dr") && !id.endsWith("/e")
                        && !id.matches("[0-9a-fA-F-]{36}\\.[0-9]+"))) {
                    final Category[] categories = Category.values();
                    for (int offset = 0; offset < categories.length; offset += 4) {
                        final List<CompletableFuture<List<WardrobeItem>>> requests = new ArrayList<>();
                        for (int index = offset; index < Math.min(offset + 4, categories.length); index++) {
                            requests.add(loadItems(account, categories[index]));
                        }
                        for (final CompletableFuture<List<WardrobeItem>> category : requests) catalog.addAll(category.join());
                    }
                }
                final BedrockPersonaProfile profile = BedrockPersonaProfile.from(active, catalog);
                final Map<String, BedrockMarketplaceAssets.Pack> packs = BedrockPersonaAssets.load(account, profile, active, catalog);
                final BedrockPersonaModel.Converted converted;
                // The model is assembled locally when BedrockPersonaBody can use the packs;
                // otherwise the service's binary model is downloaded and converted. A cape model
                // is attached only when the slot has a readable cape.
                if (BedrockPersonaBody.available(active, profile, packs)) {
                    final BedrockPersonaCape cape = BedrockPersonaCape.read(active, packs);
                    converted = BedrockPersonaBody.assemble(active, packs,
                            cape == null ? null : BedrockBuiltinAssets.load().model("geometry.cape"));
                } else {
                    final String authorization = account.getMinecraftSession().getUpToDate().getAuthorizationHeader();
                    final HttpRequest request = HttpRequest.newBuilder(MODEL).timeout(Duration.ofSeconds(20))
                            .header("Authorization", authorization).header("session-id", UUID.randomUUID().toString())
                            .header("Accept", "model/gltf-binary, application/octet-stream").GET().build();
                    final HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
                    if (response.statusCode() / 100 != 2) {
                        throw new IOException("Bedrock character model request failed: HTTP " + response.statusCode());
                    }
                    converted = BedrockPersonaModel.convert(response.body());
                }
                final BedrockPersonaModel.Converted assembled = BedrockPersonaAssembler.assemble(converted, active, packs);
                // The same slot must still be active with an unchanged recipe after assembly.
                validateActive(account, active);
                return new PreparedPersonaCharacter(active, assembled, profile);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load the active Bedrock character model", e);
            }
        });
    }

    /**
     * The active slot number and its personaCollection must both match the snapshot taken before
     * loading started.
     */
    private static void validateActive(final BedrockAuthManager account, final Slot active) throws Exception {
        final AccountWardrobe after = loadNow(account);
        if (after.activeSlot() != active.number() || !after.slots().get(active.number() - 1).profile()
                .getAsJsonObject("personaCollection").equals(active.profile().getAsJsonObject("personaCollection"))) {
            throw new IOException("The active character changed while its model was loading");
        }
    }
    /**
     * Needs the result array and an entry with slotname personaProfile for the settings;
     * activeSlot stays 0 when lastUsedPersonaSlot names no slot from 1 to 5. Each of
     * personaProfile1..5 must be present, and a missing one fails the whole parse. profileVersion
     * defaults to 0.
     */
    private static ParsedProfiles parseProfiles(final JsonObject profiles) throws IOException {
        if (!profiles.has("result") || !profiles.get("result").isJsonArray()) {
            throw new IOException("Bedrock character profiles response has no slots");
        }
        final JsonArray result = array(profiles, "result");
        JsonObject settings = null;
        for (final JsonElement element : result) {
            if (element.isJsonObject() && "personaProfile".equals(string(element.getAsJsonObject(), "slotname"))) {
                settings = element.getAsJsonObject().deepCopy();
                break;
            }
        }
        if (settings == null) throw new IOException("Bedrock account settings profile is missing");
        final JsonArray settingsEntries = array(object(settings, "personaCollection"), "universalApp");
        final String activeName = !settingsEntries.isEmpty() && settingsEntries.get(0).isJsonObject()
                ? string(settingsEntries.get(0).getAsJsonObject(), "lastUsedPersonaSlot") : "";
        int activeSlot = 0;
        for (int index = 1; index <= 5; index++) {
            if (("persona_profile_persona" + index).equals(activeName)) {
                activeSlot = index;
                break;
            }
        }
        final List<Slot> slots = new ArrayList<>(5);
        for (int index = 0; index < 5; index++) {
            final String expectedName = "personaProfile" + (index + 1);
            JsonObject slot = null;
            for (final JsonElement element : result) {
                if (element.isJsonObject() && expectedName.equals(string(element.getAsJsonObject(), "slotname"))) {
                    slot = element.getAsJsonObject();
                    break;
                }
            }
            if (slot == null) throw new IOException("Bedrock character slot " + (index + 1) + " is missing");
            final JsonObject collection = object(slot, "personaCollection");
            final JsonArray pieces = array(collection, "universalApp");
            String arm = "";
            String skinColor = "";
            final List<String> pieceIds = new ArrayList<>();
            // The entry with a skin property supplies arm and skin colour; every other object
            // entry with an id becomes a piece id, so base entries never count towards occupied.
            for (final JsonElement element : pieces) {
                if (!element.isJsonObject()) continue;
                final JsonObject piece = element.getAsJsonObject();
                if (piece.has("skin")) {
                    arm = string(piece, "arm");
                    skinColor = string(piece, "skcol");
                } else if (piece.has("id")) {
                    pieceIds.add(string(piece, "id"));
                }
            }
            slots.add(new Slot(index + 1, arm, skinColor, List.copyOf(pieceIds),
                    string(slot, "profileHash"), slot.deepCopy()));
        }
        return new ParsedProfiles(List.copyOf(slots), activeSlot,
                profiles.has("profileVersion") ? profiles.get("profileVersion").getAsInt() : 0, settings);
    }

    /**
     * Walks layout, then rows, components and items. Items are deduplicated by id, the first one
     * seen wins, and first-seen order is kept.
     */
    static List<WardrobeItem> catalogItems(final JsonObject response) {
        final JsonObject result = object(response, "result");
        final Map<String, WardrobeItem> items = new LinkedHashMap<>();
        for (final JsonElement section : array(result, "layout")) {
            if (!section.isJsonObject()) continue;
            for (final JsonElement row : array(section.getAsJsonObject(), "rows")) {
                if (!row.isJsonObject()) continue;
                for (final JsonElement component : array(row.getAsJsonObject(), "components")) {
                    if (!component.isJsonObject()) continue;
                    for (final JsonElement entry : array(component.getAsJsonObject(), "items")) {
                        if (!entry.isJsonObject()) continue;
                        final WardrobeItem item = catalogItem(entry.getAsJsonObject());
                        if (item != null) items.putIfAbsent(item.id(), item);
                    }
                }
            }
        }
        return List.copyOf(items.values());
    }

    /**
     * Keeps only PersonaDurable entries with a title, a persona_piece pack uuid and a boolean or
     * absent requiresRedeem. A listPrice that is not a whole int drops the item, for example 1.5;
     * a missing price becomes -1 and is accepted only for owned items.
     */
    static WardrobeItem catalogItem(final JsonObject item) {
        if (!"PersonaDurable".equals(string(item, "contentType")) || string(item, "title").isBlank()) return null;
        final JsonObject price = object(item, "price");
        final int amount;
        try {
            amount = price.has("listPrice") && price.get("listPrice").isJsonPrimitive()
                    && price.get("listPrice").getAsJsonPrimitive().isNumber()
                    ? price.get("listPrice").getAsBigDecimal().intValueExact() : -1;
        } catch (final ArithmeticException | NumberFormatException e) {
            return null;
        }
        final boolean owned = "Owned".equalsIgnoreCase(string(item, "ownership"))
                || "Purchased".equalsIgnoreCase(string(item, "ownership"));
        if (amount < 0 && !owned) return null;
        String packId = "";
        for (final JsonElement identity : array(item, "packIdentity")) {
            if (identity.isJsonObject() && "persona_piece".equals(string(identity.getAsJsonObject(), "type"))) {
                packId = string(identity.getAsJsonObject(), "uuid");
                break;
            }
        }
        if (packId.isBlank()) return null;
        final JsonElement redemption = item.get("requiresRedeem");
        if (redemption != null && (!redemption.isJsonPrimitive() || !redemption.getAsJsonPrimitive().isBoolean())) return null;
        final boolean requiresRedeem = redemption != null && redemption.getAsBoolean();
        return new WardrobeItem(string(item, "id"), string(item, "title"), string(item, "pieceType"),
                string(object(item, "thumbnail"), "url"), packId, owned, amount, requiresRedeem);
    }

    /**
     * Any status outside 200..299 and any body that is not a JSON object become an IOException,
     * which every public method wraps in IllegalStateException.
     */
    private static JsonObject send(final HttpRequest request) throws IOException, InterruptedException {
        final HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) throw new IOException("Bedrock wardrobe request failed: HTTP " + response.statusCode());
        try {
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Bedrock wardrobe returned invalid JSON", e);
        }
    }

    /**
     * Missing or wrongly typed values give a new empty object, array or "". These are not attached
     * to the parent, so writes made through a fallback are lost.
     */
    private static JsonObject object(final JsonObject parent, final String key) {
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(final JsonObject parent, final String key) {
        return parent.has(key) && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Any primitive is returned in its string form, so a numeric id such as 5 reads as "5".
     */
    private static String string(final JsonObject parent, final String key) {
        return parent.has(key) && parent.get(key).isJsonPrimitive() ? parent.get(key).getAsString() : "";
    }

    /**
     * activeSlot is 1..5, or 0 when the settings name no slot; slots always has five entries in
     * number order.
     */
    public record AccountWardrobe(List<Slot> slots, int activeSlot, int profileVersion, JsonObject settingsProfile) {
    }
    private record ParsedProfiles(List<Slot> slots, int activeSlot, int profileVersion, JsonObject settings) {
    }

    /**
     * profile is the slot's whole result entry, including slotname and profileHash, which
     * appearanceObject later strips.
     */
    public record Slot(int number, String arm, String skinColor, List<String> pieceIds, String profileHash, JsonObject profile) {
        public boolean occupied() {
            return !pieceIds.isEmpty();
        }

        /**
         * True only when the first entry's skin property is the boolean true;
         * classicSelectionRequest sets it and personaEditRequest clears it.
         */
        public boolean classic() {
            final JsonArray entries = array(object(profile, "personaCollection"), "universalApp");
            if (entries.isEmpty() || !entries.get(0).isJsonObject()) return false;
            final JsonElement skin = entries.get(0).getAsJsonObject().get("skin");
            return skin != null && skin.isJsonPrimitive() && skin.getAsJsonPrimitive().isBoolean() && skin.getAsBoolean();
        }

        public boolean classicSlim() {
            final JsonArray entries = array(object(profile, "personaCollection"), "universalApp");
            return !entries.isEmpty() && entries.get(0).isJsonObject() && "slim".equals(string(entries.get(0).getAsJsonObject(), "cs_arm"));
        }
    }

    /**
     * Constant names must equal the catalogue preset names after upper-casing, or loading the
     * class fails.
     */
    public enum Starter {
        ALEX,
        NOOR,
        ARI,
        SUNNY,
        MAKENA,
        EFE,
        ZURI,
        KAI,
        STEVE;

        /**
         * Capitalises only the first letter, for example MAKENA gives Makena.
         */
        public String label() {
            final String name = name().toLowerCase(Locale.ROOT);
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }

        /**
         * Reads skcol from the first universalApp entry of the starter recipe; no fallback is
         * given if it is absent.
         */
        public String skinColor() {
            return array(object(STARTER_CHARACTERS.get(this), "personaCollection"), "universalApp")
                    .get(0).getAsJsonObject().get("skcol").getAsString();
        }
    }

    /**
     * Builds a request body from the freshly loaded wardrobe and may throw IOException to stop the
     * write before anything is sent.
     */
    @FunctionalInterface private interface ProfileEdit { JsonObject apply(AccountWardrobe wardrobe) throws IOException; }

    public enum Category {
        BASES("DressingRoom_Bases", "Bases"),
        HAIRS("DressingRoom_Hairs", "Hairs"),
        EYES("DressingRoom_Eyes", "Eyes"),
        MOUTHS("DressingRoom_Mouths", "Mouths"),
        FACIAL_HAIRS("DressingRoom_FacialHairs", "Facial hair"),
        ARMS("DressingRoom_Arms", "Arms"),
        LEGS("DressingRoom_Legs", "Legs"),
        TOPS("DressingRoom_Tops", "Tops"),
        BOTTOMS("DressingRoom_Bottoms", "Bottoms"),
        OUTERWEAR("DressingRoom_Outerwears", "Outerwear"),
        HEADWEAR("DressingRoom_Headwears", "Headwear"),
        GLOVES("DressingRoom_Gloves", "Gloves"),
        FOOTWEAR("DressingRoom_Footwears", "Footwear"),
        FACE_ITEMS("DressingRoom_FaceItems", "Face items"),
        BACK_ITEMS("DressingRoom_BackItems", "Back items"),
        CAPES("DressingRoom_Capes", "Capes"),
        EMOTES("DressingRoom_Emotes", "Emotes");

        private final String page;
        private final String label;

        Category(final String page, final String label) {
            this.page = page;
            this.label = label;
        }

        public String page() {
            return page;
        }

        /**
         * Only these four categories offer colour targets; skin colour is edited through the base
         * entry instead.
         */
        public List<ColorTarget> colorTargets() {
            return switch (this) {
                case HAIRS -> List.of(ColorTarget.HAIR);
                case EYES -> List.of(ColorTarget.IRIS, ColorTarget.EYEBROWS, ColorTarget.SCLERA);
                case MOUTHS -> List.of(ColorTarget.MOUTH);
                case FACIAL_HAIRS -> List.of(ColorTarget.FACIAL_HAIR);
                default -> List.of();
            };
        }

        public String label() {
            return label;
        }
    }

    /**
     * channel indexes the piece's four-entry col array; SKIN uses -1 because it writes skcol on
     * the base entry instead.
     */
    public enum ColorTarget {
        SKIN("persona_skin", -1),
        HAIR("persona_hair", 0),
        FACIAL_HAIR("persona_facial_hair", 0),
        IRIS("persona_eyes", 0),
        EYEBROWS("persona_eyes", 1),
        SCLERA("persona_eyes", 2),
        MOUTH("persona_mouth", 2);

        private final String pieceType;
        private final int channel;

        ColorTarget(final String pieceType, final int channel) {
            this.pieceType = pieceType;
            this.channel = channel;
        }

        public int channel() {
            return channel;
        }

        public String pieceType() {
            return pieceType;
        }

        public List<String> palette() {
            return switch (this) {
                case SKIN -> SKIN_COLORS;
                case HAIR, FACIAL_HAIR, EYEBROWS -> HAIR_COLORS;
                case IRIS -> EYE_COLORS;
                case SCLERA -> SCLERA_COLORS;
                case MOUTH -> MOUTH_COLORS;
            };
        }

        /**
         * Compares parsed colour values rather than strings, so a differently written value can
         * still match; an unparsable value or one missing from the palette gives -1.
         */
        public int paletteIndex(final String value) {
            try {
                final int color = BedrockPersonaTint.parseColor(value);
                final List<String> palette = palette();
                for (int index = 0; index < palette.size(); index++) {
                    if (BedrockPersonaTint.parseColor(palette.get(index)) == color) return index;
                }
                return -1;
            } catch (final IOException e) {
                return -1;
            }
        }
    }

    /// A Bedrock body height, saved as a pair of piece ids.
    public enum Height {
        /**
         * height() reports an option only when both of its ids are present in a slot, and
         * heightChangeRequest writes the pair in this order.
         */
        SMALLER("Smaller", "c3ea4527-e2d7-4aae-86a4-0bb3d1b98d84/d", "142782c6-93bb-4e5a-af32-df6cd4164dca/d"),
        SMALL("Small", "98ec3d94-064e-493f-b251-04761563c5a8/d", "05539998-c08b-408f-9211-4f42fd8bebc1/d"),
        MEDIUM("Medium", "1042557f-d1f9-44e3-ba78-f404e8fb7363/d", "8f96d1f8-e9bb-40d2-acc8-eb79746c5d7c/d"),
        TALL("Tall", "7b75b1d1-1ff6-4ca7-a8d8-49e5f3b3ff97/d", "b6e896c8-a385-4284-b1f3-94696698d1e8/d");

        private final String label;
        private final String firstId;
        private final String secondId;

        Height(final String label, final String firstId, final String secondId) {
            this.label = label;
            this.firstId = firstId;
            this.secondId = secondId;
        }

        public String label() {
            return label;
        }

        private boolean contains(final String id) {
            return firstId.equals(id) || secondId.equals(id);
        }
    }

    public record WardrobeItem(String id, String name, String type, String thumbnailUrl, String packId, boolean owned, int price, boolean requiresRedeem) {
        /**
         * Requires a price of exactly 0; -1, meaning no list price, does not count as free.
         */
        public boolean freelyAvailable() {
            return price == 0 && !requiresRedeem;
        }

        public boolean canEquip() {
            // Built-in default pieces can always be equipped.
            return owned || freelyAvailable() || BedrockPersonaProfile.defaultType(packId) != null;
        }

        /**
         * Case-insensitive match on the exact pack id or on the pack id followed by a slash.
         * Example: pack p matches P/d and p/e but not p2/d, and a blank pack id matches nothing.
         */
        public boolean matches(final String pieceId) {
            return !packId.isBlank() && (pieceId.equalsIgnoreCase(packId) || pieceId.regionMatches(true, 0, packId + "/", 0, packId.length() + 1));
        }
    }

    /**
     * Returned by loadActiveModel; a persona character carries a converted model, a classic one
     * carries a pack skin.
     */
    public sealed interface PreparedCharacter permits PreparedPersonaCharacter, PreparedClassicCharacter {
        Slot slot();
        /// Builds the skin data for this character.
        SkinData skinData() throws IOException;
        BedrockAppearanceStore.Appearance importInto(BedrockAppearanceStore store, String accountId) throws IOException;
    }

    public record PreparedPersonaCharacter(Slot slot, BedrockPersonaModel.Converted model, BedrockPersonaProfile profile) implements PreparedCharacter {
        @Override
        public BedrockAppearanceStore.Appearance importInto(final BedrockAppearanceStore store, final String accountId) throws IOException {
            return store.importPersona(accountId, model, slot.profileHash(), slot.arm(), slot.skinColor(), profile);
        }
        @Override
        public SkinData skinData() {
            // The appearance key is persona_ plus the profile hash, and slimness comes from the
            // base entry's arm value.
            final BedrockAppearanceStore.Persona persona = new BedrockAppearanceStore.Persona(model.geometry(), model.resourcePatch(), slot.profileHash(),
                    slot.arm(), slot.skinColor(), profile, model.animations());
            return new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.PERSONA, "slim".equals(slot.arm()), model.atlas(), null,
                    "persona_" + slot.profileHash(), "", null, BedrockClassicOptions.EMPTY, persona).skinData("");
        }
    }

    public record PreparedClassicCharacter(Slot slot, BedrockClassicSkinPack pack, BedrockClassicSkinPack.Skin skin) implements PreparedCharacter {
        @Override
        public BedrockAppearanceStore.Appearance importInto(final BedrockAppearanceStore store, final String accountId) throws IOException {
            return store.importPackSkin(accountId, pack, skin, slot.classicSlim());
        }
        @Override
        public SkinData skinData() throws IOException {
            // The classic recipe id is passed only when the skin has a cape; otherwise that field
            // is "".
            return new BedrockAppearanceStore.Appearance(BedrockAppearanceStore.Selection.CUSTOM, slot.classicSlim(), pack.image(skin), pack.cape(skin), skin.skinId(),
                    skin.cape() == null ? "" : skin.recipeId(), skin.model(), skin.options(), null).skinData("");
        }
    }
}
