/*
 * Exercises the dressing room against a started test client and local web services. Classic skin
 * packs are built as zip files in a temporary folder, typed into the room's path box and imported,
 * and choosing the pack's skin returns to the same room and stores it for the signed-in account.
 * Other tests check three more things. A pack that is not a skin pack, or that has an entry
 * outside its folder, is refused. Owned packs listed from the store stop at the key check. A
 * chosen skin reaches a Bedrock server live, confirmed only by this player's echo, and also in the
 * next Login packet.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicSkinPack;
import com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration.MixinSettingsScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.ViaBedrock;
import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.ServerboundBedrockPackets;
import net.raphimc.viabedrock.protocol.data.DataValues;
import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.provider.SkinProvider;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;
import net.raphimc.viabedrock.protocol.storage.PlayerListStorage;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.web.LocalWebServices;

/// Classic skin packs from the dressing room: a pack from this computer imported and a skin chosen (and sent to the
/// Bedrock server played on), and the account's own packs listed up to the content-key check.
class BedrockSkinPacksTest {
    /**
     * Header UUID of every pack built here; a chosen skin's id is expected to be this UUID
     * followed by "_red", the skin's localization name.
     */
    private static final String PACK = "5f0c6e1a-2b7d-4e7a-9c1e-3a5b7d9f1c2e";
    /**
     * Store page whose answer lists skin packs with their ownership.
     */
    private static final String STORE = "https://store.mktpl.minecraft-services.net/api/v2.0/layout/pages/MultiItemPage_PersonaSkinSelector";
    /**
     * Base of the entitlement endpoints; the tests append the redeem and inventory paths.
     */
    private static final String ENTITLEMENTS = "https://entitlements.mktpl.minecraft-services.net/api/v1.0/";
    /**
     * Serves answers by method and URL and records every request; reset after each test.
     */
    private LocalWebServices web;
    private Minecraft client;
    /**
     * The signed-in account, whose id keys the appearance the dressing room stores.
     */
    private BedrockAuthManager account;
    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards, so pack files never
     * carry over between tests.
     */
    @TempDir
    private Path folder;

    @BeforeEach
    void setUp() throws Exception {
        // Started anew for each test; the sign-in gives the appearance store an account to key a
        // choice by.
        web = LocalWebServices.start();
        client = TestClient.start();
        account = TestScreens.signIn("Alex");
    }

    @AfterEach
    void tearDown() throws IOException {
        // Undoes what a test can leave behind (connection, open screen, sign-in, recorded answers,
        // remembered characters), so no test sees another's state.
        client.disconnect();
        client.gui.setScreen(null);
        TestScreens.signIn(null);
        web.reset();
        TestScreens.forgetCharacters(client);
    }

    /// A classic skin pack with one skin, "Red Knight", whose texture has the marked pixel at (1, 2).
    private Path skinPack(final String module, final String... extra) throws IOException {
        // Insertion order is kept, so the zip entries are written manifest first; an extra name
        // equal to one of these keys would replace that entry's bytes.
        final Map<String, byte[]> files = new LinkedHashMap<>();
        // The module type decides the kind of pack: "skin_pack" is imported, "resources" is
        // refused; the module gets a random UUID on each call, while the header always uses PACK.
        files.put("manifest.json", ("{\"format_version\": 1, \"header\": {\"name\": \"pack\", \"uuid\": \"" + PACK + "\", \"version\": [1, 0, 0]},"
                + " \"modules\": [{\"type\": \"" + module + "\", \"uuid\": \"" + UUID.randomUUID() + "\", \"version\": [1, 0, 0]}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Skin "red" in pack "knights" is named through the language file's key skin.knights.red,
        // which is why the list shows "Red Knight".
        files.put("skins.json", """
                {"localization_name": "knights", "skins": [
                  {"localization_name": "red", "geometry": "geometry.humanoid.custom", "texture": "red.png", "type": "free"}]}
                """.getBytes(StandardCharsets.UTF_8));
        files.put("texts/en_US.lang", "skinpack.knights=Knights\nskin.knights.red=Red Knight\n".getBytes(StandardCharsets.UTF_8));
        // Transparent except one pixel at (1, 2), set to the marker color that the tests read back
        // from the stored and sent skins.
        final BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 2, 0xFF123456);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        files.put("red.png", png.toByteArray());
        // Each extra name becomes a one-byte entry, for example "../red.png" to place an entry
        // outside the pack's folder.
        for (final String name : extra) {
            files.put(name, new byte[]{1});
        }
        // A random file name keeps several packs built in one test from overwriting each other.
        final Path file = folder.resolve(UUID.randomUUID() + ".mcpack");
        // Resources close in reverse order, so the zip stream writes its closing directory before
        // the file closes and the pack is complete when returned.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (final Map.Entry<String, byte[]> entry : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return file;
    }

    /// The dressing room, opened from its row in the Bedrock settings as MixinSettingsScreen makes the row.
    private BedrockDressingRoomScreen dressingRoom() {
        // The setting is found by its name, which this test client leaves as the untranslated key.
        final Object setting = ViaFabricPlusBedrock.impl().settings().getSettings().stream()
                .filter(candidate -> candidate.getName().getString().equals("bedrock_settings.viafabricplus.dressing_room")).findFirst().orElseThrow();
        // The row the handler returns is collected through the callback; the handler is called
        // with no target instance.
        final CallbackInfoReturnable<VFPListEntry> cir = new CallbackInfoReturnable<>("entry", true);
        TestClient.callMixin(MixinSettingsScreen.class, "bedrockActionEntry", null, setting, cir);
        // The click must be reported as handled and must leave the dressing room as the current
        // screen, which the cast below checks.
        assertTrue(cir.getReturnValue().mappedMouseClicked(0, 0, 1));
        return assertInstanceOf(BedrockDressingRoomScreen.class, client.gui.screen());
    }

    /// Types the pack's path in the dressing room and imports it.
    private void importPack(final BedrockDressingRoomScreen room, final Path pack) {
        // The first edit box among the room's children is taken as the path field.
        room.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(pack.toString());
        TestScreens.clickButton(room, "bedrock_dressing_room.viafabricplus.import");
    }

    /// Imports the pack and chooses its skin; back in the dressing room.
    private BedrockDressingRoomScreen chooseRedKnight() throws IOException {
        final BedrockDressingRoomScreen room = dressingRoom();
        importPack(room, skinPack("skin_pack"));
        // Import completes over later client ticks, so the client is ticked until the skin list
        // screen opens, failing after the 5000 limit with this label.
        TestScreens.tickUntil(client, 5000, "the pack's skins", () -> client.gui.screen() instanceof BedrockClassicSkinPackScreen);
        final Screen skins = client.gui.screen();
        // The pack has exactly one skin, so the list holds only its display name.
        assertEquals(List.of("Red Knight"), rows(skins));
        clickRow(skins, 0);
        TestScreens.clickButton(skins, "bedrock_dressing_room.viafabricplus.choose");
        // Choosing returns to the very room that started the import, not a new one.
        assertSame(room, client.gui.screen());
        return room;
    }

    /**
     * Takes the first selection list among the screen's children.
     */
    private static ObjectSelectionList<?> list(final Screen screen) {
        return screen.children().stream().filter(ObjectSelectionList.class::isInstance).map(ObjectSelectionList.class::cast).findFirst().orElseThrow();
    }

    private static List<String> rows(final Screen screen) {
        // Rows are read by their narration text, which is how the tests match rows by name.
        return list(screen).children().stream().map(entry -> ((ObjectSelectionList.Entry<?>) entry).getNarration().getString()).toList();
    }

    private static void clickRow(final Screen screen, final int index) {
        final ObjectSelectionList<?> list = list(screen);
        // Clicks two pixels inside the row's left edge and top, so the point lies within that row
        // rather than on its edge.
        TestScreens.click(screen, list.getRowLeft() + 2, list.getRowTop(index) + 2);
    }

    /// What the screen shows, its texts joined.
    private static String shown(final Screen screen) {
        // Draws the screen once into a new extractor of the screen's size, with the mouse at (0,
        // 0) and no partial tick, keeping only the collected texts.
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        // Texts are joined in draw order with single spaces, so a key followed by its argument
        // reads as "bedrock_dressing_room.viafabricplus.chosen Red Knight".
        return String.join(" ", graphics.texts);
    }

    @Test
    void localSkinPackIsImportedAndItsSkinChosen() throws IOException {
        final BedrockDressingRoomScreen room = chooseRedKnight();
        // The screen's text is also passed as the failure message.
        assertTrue(shown(room).contains("bedrock_dressing_room.viafabricplus.chosen Red Knight"), shown(room));

        // The stored appearance is loaded back by the account's id, independent of the screen.
        final BedrockAppearanceStore.Appearance chosen = ViaFabricPlusBedrock.impl().appearances().load(BedrockAppearanceStore.accountId(account));
        assertEquals(BedrockAppearanceStore.Selection.CUSTOM, chosen.selection());
        assertEquals(PACK + "_red", chosen.skinId());
        // The marker pixel survives import and storage unchanged.
        assertEquals(0xFF123456, chosen.skin().getRGB(1, 2));
        assertFalse(chosen.slim());
    }

    @Test
    void importRefusesWhatIsNotASafeSkinPack() throws IOException {
        final BedrockDressingRoomScreen room = dressingRoom();
        // A "resources" pack is refused: the room stays open and shows the failure text.
        importPack(room, skinPack("resources"));
        TestScreens.tickUntil(client, 5000, "the refusal", () -> shown(room).contains("bedrock_dressing_room.viafabricplus.import_failed"));
        assertSame(room, client.gui.screen());

        // A pack entry outside the pack's folder is never read
        assertEquals("The skin pack contains an invalid or duplicate path",
                assertThrows(IOException.class, () -> BedrockClassicSkinPack.read(skinPack("skin_pack", "../red.png"))).getMessage());
    }

    @Test
    void ownedSkinPackIsListedAndStopsAtTheContentKeyCheck() {
        // Redeeming settles nothing, so no purchase changes the list.
        web.answer("POST", ENTITLEMENTS + "transaction/redeem/xbox", 200, "{\"result\":{\"succeeded\":[],\"failed\":[],\"transactionIds\":[]}}");
        // Unpaid: the account holds no content key
        web.answer("POST", ENTITLEMENTS + "player/inventory", 200, "{\"result\":{\"entitlements\":[]}}");
        // Two packs are offered, one owned with identity PACK and one not owned; only the owned
        // one should be listed.
        web.answer("POST", STORE, 200, """
                {"result": {"rows": [{"items": [
                  {"id": "0d6b1f3e-8a2c-4b5d-9e7f-1a2b3c4d5e6f", "title": "Knights", "creatorName": "Smith", "ownership": "Owned",
                   "packIdentity": [{"type": "skinpack", "uuid": "%s", "version": "1.0.0"}]},
                  {"id": "7e8f9a0b-1c2d-4e3f-8a5b-6c7d8e9f0a1b", "title": "Pirates", "creatorName": "Smith", "ownership": "NotOwned",
                   "packIdentity": [{"type": "skinpack", "uuid": "6a7b8c9d-0e1f-4a2b-8c3d-4e5f6a7b8c9d", "version": "1.0.0"}]}]}]}}
                """.formatted(PACK));
        TestScreens.clickButton(dressingRoom(), "bedrock_dressing_room.viafabricplus.owned_packs");
        final Screen owned = assertInstanceOf(BedrockOwnedSkinPacksScreen.class, client.gui.screen());
        TestScreens.tickUntil(client, 5000, "the account's packs", () -> !rows(owned).isEmpty());
        // The not-owned entry is left out, leaving only the owned pack's title.
        assertEquals(List.of("Knights"), rows(owned));

        clickRow(owned, 0);
        // Requests are counted first, so the checks below see only what opening the pack asked
        // for.
        final int before = web.requests().size();
        TestScreens.clickButton(owned, "bedrock_owned_skin_packs.viafabricplus.open");
        // Without a key, opening fails on the same screen with the download failure text.
        TestScreens.tickUntil(client, 5000, "the refusal", () -> shown(owned).contains("bedrock_owned_skin_packs.viafabricplus.download_failed"));
        assertSame(owned, client.gui.screen());
        // The keys were asked for, and nothing of the pack was looked up or downloaded without one
        final List<String> asked = web.requests().subList(before, web.requests().size()).stream().map(request -> request.uri().getPath()).toList();
        // Only URI paths are compared, so which host served each request does not matter.
        assertTrue(asked.contains("/api/v1.0/player/inventory"), asked.toString());
        assertFalse(asked.contains("/api/v1.0/catalog/items"), asked.toString());
    }

    @Test
    void skinChosenOnABedrockServerIsSentAndConfirmedByTheServersEcho() throws IOException {
        TestClient.joinBedrock();
        final UserConnection user = ViaFabricPlus.api().userConnection();
        // The spawned local player and its listing, as the translator keeps them
        final EntityTracker entities = new EntityTracker(user);
        // The second id, 5, matches the player-list entry added below; the sent skin packet is
        // expected to carry that entry's UUID, not the client's own.
        entities.setClientPlayer(new EntityTracker.ClientPlayer(1L, 5L, client.player.getUUID(), true));
        user.put(entities);
        final PlayerListStorage players = new PlayerListStorage();
        final UUID bedrockUuid = UUID.randomUUID();
        players.addPlayer(bedrockUuid, 5L, "Alex");
        user.put(players);

        // With a Bedrock connection open, choosing sends the skin at once; the first PlayerSkin
        // packet among those sent is taken.
        final BedrockDressingRoomScreen room = chooseRedKnight();
        final PacketWrapper sent = user.sentToServer().stream()
                .filter(packet -> packet.getId() == ServerboundBedrockPackets.PLAYER_SKIN.getId()).findFirst().orElseThrow();
        // Fields are read back in the order they were written: the listed player's UUID, then the
        // skin.
        assertEquals(bedrockUuid, sent.read(BedrockTypes.UUID));
        final SkinData skin = sent.read(BedrockTypes.SKIN);
        assertEquals(PACK + "_red", skin.skinId());
        assertEquals(0xFF123456, skin.skinData().getRGB(1, 2));

        // Unconfirmed until the server echoes this player's new skin; another player's echo does not count
        echo(user, UUID.randomUUID(), skin);
        // After a tick, a stranger's echo still leaves the skin shown only as chosen.
        client.tick();
        assertTrue(shown(room).contains("bedrock_dressing_room.viafabricplus.chosen Red Knight"), shown(room));
        echo(user, bedrockUuid, skin);
        client.tick();
        // Only this player's echo, followed by a tick, turns the status into applied live.
        assertTrue(shown(room).contains("bedrock_dressing_room.viafabricplus.live_applied Red Knight"), shown(room));
    }

    @Test
    void skinChosenInTheDressingRoomIsSentInTheLoginWhenJoining() throws IOException {
        // Nothing chosen yet: the login carries the translator's own skin
        TestClient.joinBedrock();
        final UserConnection first = ViaFabricPlus.api().userConnection();
        // Before any choice, the login skin id equals the default client skin from a new
        // SkinProvider.
        assertEquals(new SkinProvider().getClientSkin(first).skinId(), login(first).skinId());

        // The choice is made on the first connection; joining again sends a new Login, which must
        // carry it.
        chooseRedKnight();
        TestClient.joinBedrock();
        final SkinData skin = login(ViaFabricPlus.api().userConnection());
        assertEquals(PACK + "_red", skin.skinId());
        assertEquals(0xFF123456, skin.skinData().getRGB(1, 2));
        // A classic skin goes with the vanilla skin pack's geometry
        assertEquals(BedrockProtocol.MAPPINGS.getBedrockSkinPacks().get(DataValues.VANILLA_SKIN_PACK_KEY)
                .content().getSortedJson("geometry.json").toString(), skin.geometryData());
    }

    /// The skin the connection's Login packet carried.
    private static SkinData login(final UserConnection user) {
        // Fails with NoSuchElementException when no Login packet was sent.
        return user.sentToServer().stream().filter(packet -> packet.getId() == ServerboundBedrockPackets.LOGIN.getId())
                .findFirst().orElseThrow().read(BedrockTypes.SKIN);
    }

    /// The server's PlayerSkin packet, through the translator's clientbound handlers.
    private static void echo(final UserConnection user, final UUID player, final SkinData skin) {
        // The player's UUID, the skin and two empty strings go into a buffer-backed packet. It is
        // handed to the clientbound handling, so it reaches the dressing room as a server's echo
        // would.
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_SKIN.getId(), Unpooled.buffer(), user);
        packet.write(BedrockTypes.UUID, player);
        packet.write(BedrockTypes.SKIN, skin);
        packet.write(BedrockTypes.STRING, "");
        packet.write(BedrockTypes.STRING, "");
        ViaBedrock.handleClientbound(packet);
    }
}
