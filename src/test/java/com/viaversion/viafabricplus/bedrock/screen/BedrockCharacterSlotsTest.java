/*
 * Drives the Bedrock character slots screen end to end against local web services. Each test
 * starts the services, a test client and a signed-in account. Persona profile reads and writes go
 * to an in-memory Personas store, and the entitlement calls get fixed answers: no Minecoins, an
 * empty inventory and nothing redeemed. Tests open the slots screen through the dressing room and
 * click buttons by their translation keys. They tick the client until the rendered text shows a
 * key and no saving marker, then check the requests sent and the profiles Personas now holds.
 * Teardown closes the screen, signs out, ticks, resets the routes and forgets the characters, so
 * no test sees another's state.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.protocol.model.SkinData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.web.LocalWebServices;

/// The account's characters, the wardrobe, buying an item, the Minecoin wallet and the store purchase sync, opened
/// from the dressing room against the persona, store and entitlement services' stand-in (billing unpaid).
class BedrockCharacterSlotsTest {
    /**
     * Service roots the routes are registered under; requests() later matches recorded requests by
     * path ending only, so these full addresses matter only when routing.
     */
    private static final String PERSONA = "https://persona-secondary.franchise.minecraft-services.net/api/v1.0/";
    private static final String ENTITLEMENTS = "https://entitlements.mktpl.minecraft-services.net/api/v1.0/";
    private static final String HAIRS = "https://store.mktpl.minecraft-services.net/api/v2.0/layout/pages/DressingRoom_Hairs";
    private static final String CAPES = "https://store.mktpl.minecraft-services.net/api/v2.0/layout/pages/DressingRoom_Capes";
    private static final String PUBLISHED = "https://store.mktpl.minecraft-services.net/api/v1.0/catalog/items";
    /**
     * OFFER is the catalogue item id, PACK the pack uuid a worn hair piece is saved under, and
     * CAPE the cape's pack uuid; all three are put into the catalogue bodies built below.
     */
    private static final String OFFER = "6f1c1a52-1d55-4c39-9a43-0a3b2f5d7e01";
    private static final String PACK = "b0d4e3a1-7c2f-4f8e-8a61-3c9e5b2d4f10";
    private static final String CAPE = "5e2a9c1d-3b7f-4a6e-9d80-1f4c2b6a8e31";
    /**
     * Translation-key prefixes: the screens' texts are matched as these keys followed by their
     * arguments, e.g. SLOTS + "buy 160" or WALLET + "wallet_balance 0".
     */
    private static final String SLOTS = "bedrock_character_slots.viafabricplus.";
    private static final String WALLET = "bedrock_marketplace.viafabricplus.";
    private LocalWebServices web;
    private Minecraft client;
    private BedrockAuthManager account;
    /**
     * Fresh for each test, so profile edits and dropWrites never carry over.
     */
    private Personas personas;

    @BeforeEach
    void setUp() throws Exception {
        web = LocalWebServices.start();
        client = TestClient.start();
        account = TestScreens.signIn("Alex");
        personas = new Personas();
        // Both persona routes go to the same Personas object, so a write is seen by the next
        // retrieve; the other routes below answer fixed bodies that single tests replace.
        web.handle("GET", PERSONA + "appearance/retrieve", personas::retrieve);
        web.handle("PUT", PERSONA + "appearance", personas::store);
        // Billing unpaid: no Minecoins, nothing owned, nothing to redeem
        web.answer("POST", ENTITLEMENTS + "currencies/virtual/balances", 200,
                "{\"result\":{\"virtualCurrencyBalances\":[{\"type\":\"Minecoin\",\"amount\":0}]}}");
        web.answer("POST", ENTITLEMENTS + "player/inventory", 200, "{\"result\":{\"entitlements\":[]}}");
        web.answer("POST", ENTITLEMENTS + "transaction/redeem/xbox", 200, "{\"result\":{\"succeeded\":[],\"failed\":[],\"transactionIds\":[]}}");
    }

    @AfterEach
    void tearDown() throws IOException {
        client.gui.setScreen(null);
        // Signing out and ticking once lets the client drop the account before the routes are
        // reset and the characters forgotten.
        TestScreens.signIn(null);
        client.tick();
        web.reset();
        TestScreens.forgetCharacters(client);
    }

    /// The persona service's saved profiles of the account (the settings profile and slots 1 to 5): a write stores
    /// what it was sent under new profile hashes, unless writes are dropped.
    private static final class Personas {
        /**
         * Insertion order is kept, so retrieve lists the settings profile first and then slots 1
         * to 5; putting a name again replaces its value but keeps its place.
         */
        private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
        /**
         * Counter behind every profileHash and the profileVersion retrieve sends, so each put
         * raises both.
         */
        private int hashes;
        /**
         * Volatile so a value the test sets is seen by store, which only reads it.
         */
        private volatile boolean dropWrites;

        Personas() {
            // lastUsedPersonaSlot names the active slot; active() reads it back.
            put("personaProfile", "[{\"lastUsedPersonaSlot\":\"persona_profile_persona1\"}]");
            // Slot 1 starts with a base entry (skin flag, arm size, skin colour) and three pieces,
            // which the first test expects as "pieces 3" and "arms slim".
            put("personaProfile1", "[{\"skin\":false,\"arm\":\"slim\",\"skcol\":\"#ffffe1c0\"},{\"id\":\"aceff6e3-e89d-33d9-85a5-3fe99bb13c21/d\"},"
                    + "{\"id\":\"1042557f-d1f9-44e3-ba78-f404e8fb7363/d\"},{\"id\":\"8f96d1f8-e9bb-40d2-acc8-eb79746c5d7c/d\"}]");
            put("personaProfile2", "[{\"skin\":false,\"arm\":\"wide\",\"skcol\":\"#ff7e5337\"},{\"id\":\"aceff6e3-e89d-33d9-85a5-3fe99bb13c21/d\"}]");
            // Slots 3 to 5 hold only a base entry; the tests create into slot 3 and copy into slot
            // 4 as empty slots.
            for (int slot = 3; slot <= 5; slot++) {
                put("personaProfile" + slot, "[{\"skin\":false,\"arm\":\"wide\",\"skcol\":\"#ffffe1c0\"}]");
            }
        }

        /// Saves the pieces of a profile, as an edit made on another device does.
        synchronized void put(final String name, final String pieces) {
            final JsonObject profile = new JsonObject();
            profile.addProperty("slotname", name);
            // Pre-increment: the constructor's six puts take hash-1 to hash-6, so every later put,
            // from the test or from store, yields a hash not seen before.
            profile.addProperty("profileHash", "hash-" + ++hashes);
            // Default version; store replaces it with the version the client sent.
            profile.addProperty("version", "1.0.0");
            final JsonObject collection = new JsonObject();
            collection.add("universalApp", JsonParser.parseString(pieces));
            profile.add("personaCollection", collection);
            profiles.put(name, profile);
        }

        synchronized JsonArray pieces(final String name) {
            // A deep copy, so callers can compare or read the pieces without touching the stored
            // profile; an unknown name throws a NullPointerException.
            return profiles.get(name).getAsJsonObject("personaCollection").getAsJsonArray("universalApp").deepCopy();
        }

        synchronized String active() {
            // Reads the first entry of the settings profile, e.g. persona_profile_persona2 once
            // slot 2 is used.
            return pieces("personaProfile").get(0).getAsJsonObject().get("lastUsedPersonaSlot").getAsString();
        }

        /**
         * Lists every saved profile, each deep-copied so the response shares no objects with the
         * store.
         */
        synchronized LocalWebServices.Response retrieve(final LocalWebServices.Request request) {
            final JsonArray result = new JsonArray();
            profiles.values().forEach(profile -> result.add(profile.deepCopy()));
            final JsonObject response = new JsonObject();
            response.add("result", result);
            // The hash counter doubles as the version, e.g. 6 before any write.
            response.addProperty("profileVersion", hashes);
            return new LocalWebServices.Response(200, response.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Each appearanceObject names a profile and carries its appearance; with dropWrites off
         * the universalApp array is saved under a fresh hash along with the sent version.
         */
        synchronized LocalWebServices.Response store(final LocalWebServices.Request request) {
            final JsonObject saved = new JsonObject();
            for (final var object : JsonParser.parseString(request.text()).getAsJsonObject().getAsJsonArray("appearanceObjects")) {
                final String name = object.getAsJsonObject().get("profileName").getAsString();
                final JsonObject appearance = object.getAsJsonObject().getAsJsonObject("personaAppearance");
                if (!dropWrites) {
                    put(name, appearance.getAsJsonObject("personaCollection").get("universalApp").toString());
                    // put set version 1.0.0; this keeps the version the client sent instead.
                    profiles.get(name).add("version", appearance.get("version"));
                }
                // With dropWrites on this is the hash the profile already had, so the client gets
                // a success answer whose hash matches a write that was never kept.
                saved.addProperty("PlayerProfileHash_" + name, profiles.get(name).get("profileHash").getAsString());
            }
            final JsonObject result = new JsonObject();
            result.add("profileHashes", saved);
            final JsonObject response = new JsonObject();
            response.add("result", result);
            return new LocalWebServices.Response(200, response.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /// Whether the open screen shows the text (among its texts and button labels; wrapped lines joined).
    private boolean shows(final String text) {
        // Renders the screen once and joins all its texts, then strips spaces from both sides, so
        // "selected 1" also matches a line rendered as "selected1" or split across lines.
        return String.join("", client.gui.extractRenderState(0, 0, 0).texts).replace(" ", "").contains(text.replace(" ", ""));
    }

    private boolean shows(final String... texts) {
        // True only if every given text is shown.
        return Arrays.stream(texts).allMatch(this::shows);
    }

    /// Ticks until the screen shows the text and is no longer saving.
    private void until(final String what, final String text) {
        // Also requires the saving key to be gone, so checks made right after see the finished
        // state, not a screen still mid-write.
        TestScreens.tickUntil(client, 5000, what, () -> shows(text) && !shows(SLOTS + "saving"));
    }

    /// The character slots opened from the dressing room's Characters button, once the account's slots are listed.
    private Screen characters() {
        client.gui.setScreen(new BedrockDressingRoomScreen());
        TestScreens.clickButton(client.gui.screen(), "bedrock_dressing_room.viafabricplus.characters");
        // Fails the test unless the Characters button replaced the dressing room with the slots
        // screen.
        final Screen screen = assertInstanceOf(BedrockCharacterSlotsScreen.class, client.gui.screen());
        // recipe_notice is the marker that the slots have been listed.
        until("the character slots", SLOTS + "recipe_notice");
        return screen;
    }

    private List<LocalWebServices.Request> requests(final String method, final String path) {
        // Filters every recorded request, in arrival order, by method and path ending.
        return web.requests().stream().filter(request -> request.method().equals(method) && request.uri().getPath().endsWith(path)).toList();
    }

    /// The profile the n-th write sent for the given name (personaProfile, personaProfileN).
    private JsonObject written(final int index, final String name) {
        // index counts PUTs to /appearance from zero, so written(3, …) reads the fourth write.
        for (final var object : JsonParser.parseString(requests("PUT", "/appearance").get(index).text()).getAsJsonObject().getAsJsonArray("appearanceObjects")) {
            if (object.getAsJsonObject().get("profileName").getAsString().equals(name)) {
                return object.getAsJsonObject().getAsJsonObject("personaAppearance");
            }
        }
        // Thrown when that write did not include the named profile.
        throw new AssertionError("No " + name + " written");
    }

    private static String catalog(final String ownership, final int price) {
        // A hair piece titled Curls in PACK, with the given ownership and price.
        return catalog("Curls", "persona_hair", PACK, ownership, price);
    }

    private static String catalog(final String title, final String pieceType, final String pack, final String ownership, final int price) {
        // One item nested under layout, rows, components and items; the tests vary ownership and
        // listPrice: NotOwned at 0 is worn for free, NotOwned at 160 shows a buy button.
        return "{\"result\":{\"layout\":[{\"rows\":[{\"components\":[{\"items\":[{\"id\":\"" + OFFER + "\",\"title\":\"" + title + "\","
                + "\"contentType\":\"PersonaDurable\",\"pieceType\":\"" + pieceType + "\",\"ownership\":\"" + ownership + "\","
                + "\"price\":{\"listPrice\":" + price + "},\"packIdentity\":[{\"type\":\"persona_piece\",\"uuid\":\"" + pack + "\"}]}]}]}]}]}}";
    }

    private static String published(final int price) {
        // The published catalog entry for the same offer; offerThatChangedIsNotBought gives it a
        // price different from the listing.
        return "{\"data\":{\"Items\":[{\"Id\":\"" + OFFER + "\",\"ContentType\":\"PersonaDurable\",\"DisplayProperties\":{\"price\":" + price
                + ",\"pieceType\":\"persona_hair\",\"packIdentity\":[{\"type\":\"persona_piece\",\"uuid\":\"" + PACK + "\",\"version\":\"1.0.0\"}]}}]}}";
    }

    @Test
    void charactersAreListedChosenCreatedCopiedAndDeleted() throws Exception {
        // The dressing room opens from its row in the Bedrock settings
        client.gui.setScreen(TestScreens.settingsScreenWithMixin());
        TestScreens.clickRow(client.gui.screen(), "bedrock_settings.viafabricplus.dressing_room");
        assertInstanceOf(BedrockDressingRoomScreen.class, client.gui.screen());

        final Screen screen = characters();
        // Slot 1 is the active slot from the settings profile, with its three pieces and slim
        // arms.
        assertTrue(shows(SLOTS + "selected 1", SLOTS + "saved", SLOTS + "pieces 3", SLOTS + "arms slim", SLOTS + "active"));

        // Choose slot 2 and use it: the account's active character moves there
        TestScreens.clickButton(screen, SLOTS + "slot 2");
        TestScreens.clickButton(screen, SLOTS + "use_slot");
        until("slot 2 in use", SLOTS + "active");
        assertEquals("persona_profile_persona2", personas.active());
        // The first write sends slot 2's stored pieces unchanged; only the active slot moves.
        assertEquals(personas.pieces("personaProfile2"), written(0, "personaProfile2").getAsJsonObject("personaCollection").get("universalApp"));
        assertTrue(shows(SLOTS + "selected 2", SLOTS + "arms wide"));

        // Create one from a preset in the empty slot 3
        TestScreens.clickButton(screen, SLOTS + "slot 3");
        TestScreens.clickButton(screen, SLOTS + "create");
        TestScreens.clickButton(screen, "Noor");
        until("the new character", SLOTS + "active");
        final JsonObject presets;
        // Reads the bundled presets so the saved slot can be compared with the Noor preset's
        // appearance.
        try (var input = new InputStreamReader(getClass().getResourceAsStream("/assets/viafabricplus-bedrock/character-presets.json"), StandardCharsets.UTF_8)) {
            presets = JsonParser.parseReader(input).getAsJsonObject();
        }
        final var noor = presets.getAsJsonArray("presets").asList().stream().map(preset -> preset.getAsJsonObject())
                .filter(preset -> preset.get("name").getAsString().equals("Noor")).findFirst().orElseThrow();
        assertEquals(noor.get("appearance"), personas.pieces("personaProfile3"));
        assertEquals("persona_profile_persona3", personas.active());
        assertTrue(shows(SLOTS + "selected 3", SLOTS + "saved"));

        // Copy the active character into the empty slot 4
        TestScreens.clickButton(screen, SLOTS + "slot 4");
        TestScreens.clickButton(screen, SLOTS + "copy_active");
        until("the copy", SLOTS + "active");
        // The copy holds exactly the pieces of slot 3, the active character at that point.
        assertEquals(personas.pieces("personaProfile3"), personas.pieces("personaProfile4"));
        assertEquals("persona_profile_persona4", personas.active());

        // Delete it (a second click confirms): its pieces go, the base stays, the active character moves to slot 1
        TestScreens.clickButton(screen, SLOTS + "delete");
        TestScreens.clickButton(screen, SLOTS + "confirm_delete");
        until("the deletion", SLOTS + "empty");
        // After deletion slot 4 holds only the first entry of the preset's appearance, its base.
        assertEquals(JsonParser.parseString("[" + noor.getAsJsonArray("appearance").get(0) + "]"), personas.pieces("personaProfile4"));
        assertEquals("persona_profile_persona1", personas.active());
        // The fourth write (index 3) belongs to the deletion, and its settings profile carries
        // offlineUpdate true.
        assertTrue(written(3, "personaProfile").get("offlineUpdate").getAsBoolean());
        // Four writes in all, one each for use, create, copy and delete.
        assertEquals(4, requests("PUT", "/appearance").size());
        assertTrue(shows(SLOTS + "selected 4"));
    }

    @Test
    void starterCharacterIsCreatedAndItsSkinBuiltFromTheBundle() throws IOException {
        final Screen screen = characters();
        TestScreens.clickButton(screen, SLOTS + "slot 3");
        TestScreens.clickButton(screen, SLOTS + "create");
        TestScreens.clickButton(screen, "Noor");
        until("the new character", SLOTS + "active");
        // Used in worlds: its skin is built from the built-in pieces and becomes the account's character
        TestScreens.clickButton(screen, SLOTS + "use_in_worlds");
        until("the character in worlds", SLOTS + "world_active");

        // Loads what the appearance store saved for this account.
        final BedrockAppearanceStore.Appearance chosen = ViaFabricPlusBedrock.impl().appearances().load(BedrockAppearanceStore.accountId(account));
        assertEquals(BedrockAppearanceStore.Selection.PERSONA, chosen.selection());
        final SkinData skin = chosen.skinData("");
        // Exactly three pieces, in this order, all of them default pieces.
        assertEquals(List.of("Skin", "Skeleton", "Body"), skin.personaPieces().stream().map(SkinData.PersonaPieceData::type).toList());
        assertTrue(skin.personaPieces().stream().allMatch(SkinData.PersonaPieceData::defaultPiece));
        assertEquals("slim", skin.armSize());
        // The geometry is the medium skeleton's bones with its body's cubes
        final JsonObject model = JsonParser.parseString(skin.geometryData()).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        assertEquals("geometry.persona.body", model.getAsJsonObject("description").get("identifier").getAsString());
        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        model.getAsJsonArray("bones").forEach(bone -> bones.put(bone.getAsJsonObject().get("name").getAsString(), bone.getAsJsonObject()));
        // Bone names in the order the geometry lists them.
        assertEquals(List.of("root", "waist", "body", "head", "rightarm", "leftarm", "rightleg", "leftleg"), List.copyOf(bones.keySet()));
        assertEquals("body", bones.get("rightarm").get("parent").getAsString());
        // The right arm is parented to the body and keeps one cube.
        assertEquals(1, bones.get("rightarm").getAsJsonArray("cubes").size());
    }

    @Test
    void wornPieceIsStoredOnTheAccount() {
        // Listed not owned at price 0.
        web.answer("POST", HAIRS, 200, catalog("NotOwned", 0));
        final Screen screen = characters();
        TestScreens.clickButton(screen, SLOTS + "wardrobe");
        TestScreens.tickUntil(client, 5000, "the hair pieces", () -> shows("Curls"));
        TestScreens.clickButton(screen, SLOTS + "use_piece");
        until("the worn piece", SLOTS + "equipped");
        // A free piece not owned is saved by its pack id marked free, after the pieces already worn
        final JsonArray pieces = personas.pieces("personaProfile1");
        // Four entries before (base plus three pieces), five after, with the new piece last.
        assertEquals(5, pieces.size());
        assertEquals(PACK + "/f", pieces.get(4).getAsJsonObject().get("id").getAsString());
        assertTrue(shows(SLOTS + "remove_piece"));
    }

    @Test
    void capeIsWornBesideAnOwnedPiece() {
        // An owned piece is saved by its bare pack id, as a cape is
        personas.put("personaProfile1", "[{\"skin\":false,\"arm\":\"slim\",\"skcol\":\"#ffffe1c0\"},{\"id\":\"" + PACK + "\"}]");
        web.answer("POST", CAPES, 200, catalog("Red Cape", "persona_capes", CAPE, "Owned", 0));
        final Screen screen = characters();
        TestScreens.clickButton(screen, SLOTS + "wardrobe");
        // The categories are cycled through on a screen this size
        final CycleButton<?> categories = screen.children().stream().filter(CycleButton.class::isInstance)
                .map(CycleButton.class::cast).filter(button -> button.visible).findFirst().orElseThrow();
        while (!categories.getMessage().getString().equals("Capes")) TestScreens.click(screen, categories.getX() + 1, categories.getY() + 1);
        TestScreens.tickUntil(client, 5000, "the capes", () -> shows("Red Cape"));
        TestScreens.clickButton(screen, SLOTS + "use_cape");
        until("the worn cape", SLOTS + "remove_cape");
        final JsonArray pieces = personas.pieces("personaProfile1");
        // Base, owned piece, then the cape appended last.
        assertEquals(3, pieces.size());
        assertEquals(PACK, pieces.get(1).getAsJsonObject().get("id").getAsString());
        assertEquals(CAPE, pieces.get(2).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void itemNotOwnedIsRefusedAtThePurchase() {
        web.answer("POST", HAIRS, 200, catalog("NotOwned", 160));
        web.answer("POST", PUBLISHED, 200, published(160));
        // The purchase route refuses with 402 and InsufficientFunds.
        web.answer("POST", ENTITLEMENTS + "transaction/virtual", 402, "{\"code\":\"InsufficientFunds\"}");
        final Screen screen = characters();
        TestScreens.clickButton(screen, SLOTS + "wardrobe");
        // The locked piece shows its price on the buy button.
        TestScreens.tickUntil(client, 5000, "the hair pieces", () -> shows(SLOTS + "buy 160"));
        assertTrue(shows(SLOTS + "piece_locked"));
        TestScreens.clickButton(screen, SLOTS + "buy 160");
        // Buying asks for confirmation first; yes sends the purchase.
        TestScreens.clickButton(assertInstanceOf(ConfirmScreen.class, client.gui.screen()), "gui.yes");
        until("the refusal", SLOTS + "acquire_failed");

        // Reads the first purchase request: the offer id and a Minecoin amount sent as the string
        // "160".
        final JsonObject purchase = JsonParser.parseString(requests("POST", "/transaction/virtual").getFirst().text()).getAsJsonObject();
        assertEquals(OFFER, purchase.get("OfferId").getAsString());
        assertEquals("{\"Amount\":\"160\",\"Type\":\"Minecoin\"}", purchase.get("VirtualCurrency").toString());
        // Nothing was worn, and the wallet asked again and still shows no Minecoins
        assertTrue(requests("PUT", "/appearance").isEmpty());
        assertEquals(4, personas.pieces("personaProfile1").size());
        // Compares positions in the full request log: the last balance request must come after the
        // first purchase request.
        TestScreens.tickUntil(client, 5000, "the balance asked again", () -> web.requests().indexOf(requests("POST", "/balances").getLast())
                > web.requests().indexOf(requests("POST", "/transaction/virtual").getFirst()));
        TestScreens.tickUntil(client, 5000, "the balance", () -> shows(WALLET + "wallet_balance 0"));
        assertTrue(shows(SLOTS + "buy 160"));
    }

    @Test
    void offerThatChangedIsNotBought() {
        // Listed at 160, then the catalogue says 240: nothing is bought
        final AtomicInteger listings = new AtomicInteger();
        web.handle("POST", HAIRS, request -> new LocalWebServices.Response(200,
                catalog("NotOwned", listings.getAndIncrement() == 1 ? 240 : 160).getBytes(StandardCharsets.UTF_8)));
        web.answer("POST", PUBLISHED, 200, published(240));
        final Screen screen = characters();
        TestScreens.clickButton(screen, SLOTS + "wardrobe");
        TestScreens.tickUntil(client, 5000, "the hair pieces", () -> shows(SLOTS + "buy 160"));
        TestScreens.clickButton(screen, SLOTS + "buy 160");
        TestScreens.clickButton(client.gui.screen(), "gui.yes");
        until("the refusal", SLOTS + "acquire_failed");
        // The listed price changed from 160 to 240, so the purchase stopped before the published
        // catalog was asked.
        assertTrue(requests("POST", "/catalog/items").isEmpty());

        // The catalogue lists 160 again but the published offer costs 240: still nothing is bought
        TestScreens.clickButton(screen, SLOTS + "buy 160");
        TestScreens.clickButton(client.gui.screen(), "gui.yes");
        // The listing matched again, so the published offer is looked up this time and its 240
        // refuses the purchase.
        TestScreens.tickUntil(client, 5000, "the published offer", () -> !requests("POST", "/catalog/items").isEmpty());
        until("the refusal", SLOTS + "acquire_failed");
        assertTrue(requests("POST", "/transaction/virtual").isEmpty());
    }

    @Test
    void walletShowsTheBalanceAndTheSignInState() {
        final Screen screen = characters();
        TestScreens.tickUntil(client, 5000, "the balance", () -> shows(WALLET + "wallet_balance 0"));
        // With a balance and a signed-in account both the balance button and the plus button are
        // active.
        assertTrue(TestScreens.button(screen, WALLET + "wallet_balance 0").active && TestScreens.button(screen, "+").active);
        // The balance request authorizes with MCToken and the account's cached session token.
        assertEquals("MCToken " + account.getMinecraftSession().getCached().getToken(),
                requests("POST", "/balances").getFirst().headers().get("authorization"));

        // A balance that is not exactly one Minecoin amount is not shown as one
        web.answer("POST", ENTITLEMENTS + "currencies/virtual/balances", 200,
                "{\"result\":{\"virtualCurrencyBalances\":[{\"type\":\"Minecoin\",\"amount\":0},{\"type\":\"Minecoin\",\"amount\":500}]}}");
        // Clicking the balance asks for it again.
        TestScreens.clickButton(screen, WALLET + "wallet_balance 0");
        TestScreens.tickUntil(client, 5000, "the failed balance", () -> shows(WALLET + "wallet_failed"));

        TestScreens.signIn(null);
        // One tick is enough for the wallet to see the sign-out.
        client.tick();
        assertTrue(shows(WALLET + "wallet_sign_in"));
        assertFalse(TestScreens.button(screen, WALLET + "wallet_sign_in").active || TestScreens.button(screen, "+").active);
    }

    @Test
    void storePurchasesAreSyncedOnRefresh() {
        // The redemption answers 500 while the screen opens.
        web.answer("POST", ENTITLEMENTS + "transaction/redeem/xbox", 500, "{}");
        final Screen screen = characters();
        // A failed sync is told; the characters are listed anyway
        assertTrue(shows("bedrock_marketplace.viafabricplus.sync_failed", SLOTS + "saved"));

        // One succeeded and one failed entry, expected as sync_partial with 1.
        web.answer("POST", ENTITLEMENTS + "transaction/redeem/xbox", 200,
                "{\"result\":{\"succeeded\":[{}],\"failed\":[{}],\"transactionIds\":[\"t-1\"]}}");
        // Counted before the refresh, so the check below sees only the reads the refresh caused.
        final int inventoryRequests = requests("POST", "/player/inventory").size();
        TestScreens.clickButton(screen, SLOTS + "refresh");
        until("the sync", "bedrock_marketplace.viafabricplus.sync_partial 1");
        // The body nests MarketplaceData under Redemption, carrying the Xbox user id and the
        // PlayFab XSTS authorization header.
        final JsonObject redemption = JsonParser.parseString(requests("POST", "/redeem/xbox").getLast().text()).getAsJsonObject()
                .getAsJsonObject("Redemption").getAsJsonObject("MarketplaceData");
        assertEquals(account.getXboxUserProfile().getCached().getId(), redemption.get("userId").getAsString());
        assertEquals(account.getPlayFabXstsToken().getCached().getAuthorizationHeader(),
                redemption.getAsJsonObject("xboxAuthentication").get("XboxToken").getAsString());
        // The account's keys are read again after the redemption
        assertEquals(inventoryRequests + 1, requests("POST", "/player/inventory").size());
    }

    @Test
    void editOfACharacterChangedElsewhereOrNotSavedIsRefused() {
        final Screen screen = characters();
        // The edit is made with the size button and then wide.
        TestScreens.clickButton(screen, SLOTS + "size");
        // Another device changed the character since it was listed: nothing is written over it
        personas.put("personaProfile1", "[{\"skin\":false,\"arm\":\"slim\",\"skcol\":\"#ffffe1c0\"},"
                + "{\"id\":\"7b75b1d1-1ff6-4ca7-a8d8-49e5f3b3ff97/d\"},{\"id\":\"b6e896c8-a385-4284-b1f3-94696698d1e8/d\"}]");
        // put gave slot 1 new pieces and a new hash, so the profile the screen listed is out of
        // date when wide is clicked.
        TestScreens.clickButton(screen, SLOTS + "wide");
        until("the refusal", SLOTS + "edit_failed");
        assertTrue(requests("PUT", "/appearance").isEmpty());

        // The service confirms a write it did not keep: the edit is told as failed
        TestScreens.clickButton(screen, SLOTS + "refresh");
        // The refresh lists the changed profile again, so the next edit starts from current data.
        until("the refreshed character", SLOTS + "current_size Tall " + SLOTS + "narrow");
        // From now on store answers without saving.
        personas.dropWrites = true;
        TestScreens.clickButton(screen, SLOTS + "wide");
        // Waits until the write was sent, so the refusal below follows a write and not a stale
        // listing.
        TestScreens.tickUntil(client, 5000, "the write", () -> !requests("PUT", "/appearance").isEmpty());
        until("the refusal", SLOTS + "edit_failed");
        // Slot 1 still has slim arms, and the screen keeps showing the refreshed size.
        assertEquals("slim", personas.pieces("personaProfile1").get(0).getAsJsonObject().get("arm").getAsString());
        assertTrue(shows(SLOTS + "current_size Tall " + SLOTS + "narrow"));
    }
}
