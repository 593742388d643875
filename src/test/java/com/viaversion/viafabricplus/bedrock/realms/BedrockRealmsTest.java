/*
 * Drives the Bedrock Realms screens against answered Realms, PlayFab and Xbox requests. It covers
 * listing and joining a Realm, managing its settings, packs and saves, reading and posting
 * stories, and showing errors as toasts. setUp answers the worlds list with Realm 7, named Castle.
 * The helpers realms, open and stories walk the screens by clicking rows and buttons and ticking
 * until data arrives. change edits one option, and saved reads back the first POST to the Realms
 * host.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyService;
import com.viaversion.viafabricplus.bedrock.screen.BedrockRealmsScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.web.LocalWebServices;

/// The player's Realms: listed, joined (the party told first), managed, errors told.
class BedrockRealmsTest {
    private static final String REALMS = "https://bedrock.frontendlegacy.realms.minecraft-services.net/";
    private static final String PLAYFAB = "https://20ca2.playfabapi.com/";
    /**
     * The feed is for club 55, the clubId that the stories helper gives Realm 7.
     */
    private static final String FEED = "https://avty.xboxlive.com/clubs/clubId(55)/Activity/Feed";
    private LocalWebServices web;
    private Minecraft client;
    private BedrockAuthManager account;

    @BeforeEach
    void setUp() throws Exception {
        web = LocalWebServices.start();
        client = TestClient.start();
        account = TestScreens.signIn("Alex");
        web.answer("GET", REALMS + "worlds", 200, "{\"servers\":[{\"id\":7,\"name\":\"Castle\",\"owner\":\"Alex\",\"state\":\"OPEN\"}]}");
    }

    @AfterEach
    void tearDown() {
        TestScreens.leave(client, web);
    }

    private Screen realms() {
        final BedrockRealmsScreen screen = new BedrockRealmsScreen();
        client.gui.setScreen(screen);
        // The row text joins the name, the owner and the state OPEN, shown as Open. Waiting for it
        // means the list request has been answered.
        TestScreens.tickUntil(client, 3000, "the Realms", () -> TestScreens.rows(screen).contains("Castle: Alex · Open"));
        return screen;
    }

    @Test
    void realmIsListedAndJoinedWithThePartyTold() throws Exception {
        web.answer("POST", PLAYFAB + "Client/LoginWithXbox", 200,
                "{\"data\":{\"EntityToken\":{\"Entity\":{\"Id\":\"E1\"},\"EntityToken\":\"t1\",\"TokenExpiration\":\"2099-01-01T00:00:00Z\"}}}");
        web.answer("POST", PLAYFAB + "Lobby/FindLobbies", 200, "{\"data\":{\"Lobbies\":[{\"LobbyId\":\"L1\"}]}}");
        web.answer("POST", PLAYFAB + "Lobby/GetLobby", 200, "{\"data\":{\"Lobby\":{\"LobbyId\":\"L1\",\"Owner\":{\"Id\":\"E1\"}}}}");
        web.answer("POST", PLAYFAB + "Lobby/UpdateLobby", 200, "{\"data\":{}}");
        // The account leads the party, because the lobby's Owner E1 matches the entity id from
        // LoginWithXbox.
        BedrockPartyService.refresh(account).get();
        // The join endpoint for Realm 7 hands back the address the client connects to.
        web.answer("GET", REALMS + "worlds/7/join", 200, "{\"address\":\"127.0.0.1:19140\"}");

        final Screen screen = realms();
        TestScreens.clickRow(screen, "Castle");
        TestScreens.clickButton(screen, "Join");
        TestScreens.tickUntil(client, 3000, "the join", () -> client.getConnection() != null);
        assertEquals("127.0.0.1:19140", client.getCurrentServer().ip);
        assertEquals(BedrockProtocolVersion.BEDROCK_LATEST, ViaFabricPlus.api().targetVersion());
        // The party follows the Realm, not the address
        TestScreens.tickUntil(client, 3000, "the party told", () -> web.requests().stream().anyMatch(request ->
                request.text().contains("\"DestinationType\":\"Realm\",\"DestinationId\":\"7\",\"DestinationPort\":\"0\",\"DestinationScanText\":\"Castle\"")));
    }

    /// Opens Manage, then World settings, of the Realm whose active slot has the options.
    private Screen worldSettings(final String options) {
        return open(options, "World settings");
    }

    /// Opens Manage, then the row, of the player's own Realm whose active slot has the options.
    private Screen open(final String options, final String row) {
        // Passes the signed-in account's Xbox id as the Realm's ownerUUID.
        return open(options, account.getXboxUserProfile().getCached().getId(), row);
    }

    /// Opens Manage, then the row, of the owner's Realm whose active slot has the options.
    private Screen open(final String options, final String owner, final String row) {
        final JsonObject world = new JsonObject();
        world.addProperty("name", "Castle");
        world.addProperty("motd", "Hi");
        world.addProperty("activeSlot", 1);
        world.addProperty("ownerUUID", owner);
        // JsonPrimitive quotes the options text, so the slot's options reach the client as a JSON
        // string rather than as a nested object.
        world.add("slots", JsonParser.parseString("[{\"slotId\":1,\"options\":" + new com.google.gson.JsonPrimitive(options) + "}]"));
        // Manage and the settings screens read the Realm from worlds/7, whose activeSlot 1 points
        // at this slot.
        web.answer("GET", REALMS + "worlds/7", 200, world.toString());
        final Screen realms = realms();
        TestScreens.clickRow(realms, "Castle");
        TestScreens.clickButton(realms, "Manage");
        final Screen manage = client.gui.screen();
        TestScreens.tickUntil(client, 3000, "the Realm", () -> TestScreens.rows(manage).toString().contains("World settings"));
        // Rows below the third are reached with the arrow keys
        TestScreens.clickRow(manage, "World settings");
        // The focused row is found by its index among the list's children and matched against the
        // rows by prefix. Key 81 is pressed until the focused row is the requested one, starting
        // from World settings.
        while (!TestScreens.rows(manage).get(TestScreens.list(manage).children().indexOf(TestScreens.list(manage).getFocused())).startsWith(row)) {
            TestScreens.key(manage, 81);
        }
        client.tick();
        TestScreens.clickButton(manage, "Open");
        final Screen settings = client.gui.screen();
        // Ready when the new screen lists more than one row, or when the last request went to a
        // path ending in /packs, as with the packs screen.
        TestScreens.tickUntil(client, 3000, "the settings", () -> TestScreens.rows(settings).size() > 1 || !web.requests().isEmpty()
                && web.requests().getLast().uri().getPath().endsWith("/packs"));
        return settings;
    }

    /// Changes the option in its value screen and saves it.
    private void change(final Screen settings, final String row, final String value) {
        TestScreens.clickRow(settings, row);
        TestScreens.clickButton(settings, "Change");
        final Screen edit = client.gui.screen();
        // The first EditBox of the value screen receives the new value.
        edit.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(value);
        TestScreens.clickButton(edit, "Save");
    }

    private JsonObject saved() {
        // REALMS.contains(host) matches requests whose host appears in the Realms base URL, so
        // POSTs to the PlayFab and Xbox hosts are ignored.
        TestScreens.tickUntil(client, 3000, "the save", () -> web.requests().stream().anyMatch(request -> request.method().equals("POST")
                && REALMS.contains(request.uri().getHost())));
        // Only the first matching POST is parsed, so each test expects a single save.
        return JsonParser.parseString(web.requests().stream().filter(request -> request.method().equals("POST")
                        && REALMS.contains(request.uri().getHost())).findFirst().orElseThrow().text())
                .getAsJsonObject();
    }

    @Test
    void worldOptionIsSavedThroughTheRealm() {
        web.answer("POST", REALMS + "worlds/7/configuration", 200, "{}");
        final Screen settings = worldSettings("{\"slotName\":\"Main\",\"difficulty\":1}");
        // Each label is the option's key split before its capital letter, so "slotName" becomes
        // "slot Name". difficulty comes first although the JSON lists slotName first.
        assertEquals(List.of("difficulty: 1", "slot Name: Main"), TestScreens.rows(settings));
        change(settings, "difficulty", "3");
        final JsonObject body = saved();
        // The description object pairs the Realm name with its motd. The options keep slotName,
        // carry the new difficulty 3 as a number, and gain the active slotId 1.
        assertEquals("{\"name\":\"Castle\",\"description\":\"Hi\"}", body.get("description").toString());
        assertEquals("{\"slotName\":\"Main\",\"difficulty\":3,\"slotId\":1}", body.get("options").toString());
        // After the save is answered, the client returns to the settings screen.
        TestScreens.tickUntil(client, 3000, "back on the settings", () -> client.gui.screen() == settings);
    }

    @Test
    void textGameRuleIsSavedAsText() {
        web.answer("POST", REALMS + "worlds/7/configuration", 200, "{}");
        // welcomeMessage holds text with type 2, and spawnRadius holds a number with type 1. Only
        // the text rule is changed.
        final Screen settings = worldSettings("{\"difficulty\":1,\"worldSettings\":{\"welcomeMessage\":{\"type\":2,\"value\":\"Hello\"},"
                + "\"spawnRadius\":{\"type\":1,\"value\":5}}}");
        change(settings, "welcome Message", "Bye");
        // The saved value must come back as the text "Bye".
        assertEquals("Bye", saved().getAsJsonObject("options").getAsJsonObject("worldSettings").getAsJsonObject("welcomeMessage")
                .get("value").getAsString());
    }

    @Test
    void packIsNotUploadedWhileThePackListIsUnknown() throws Exception {
        // The 500 answer leaves the pack list unknown to the screen.
        web.answer("GET", REALMS + "worlds/7/packs", 500, "{}");
        // open ticks until a request ends in /packs, so the failed list fetch has happened before
        // Add pack is pressed.
        final Screen packs = open("{}", "Packs");
        TestScreens.clickButton(packs, "Add pack");
        final java.nio.file.Path pack = java.nio.file.Files.createTempFile("pack", ".mcpack");
        // The archive holds only manifest.json, with a random uuid, version 1.0.0 and a resources
        // module.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(pack))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("manifest.json"));
            zip.write(("{\"header\":{\"uuid\":\"" + java.util.UUID.randomUUID() + "\",\"version\":[1,0,0]},"
                    + "\"modules\":[{\"type\":\"resources\"}]}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // The upload endpoint is answered, so any upload attempt would be recorded and caught by
        // the check below.
        web.answer("POST", REALMS + "worlds/7/slot/1/packs/upload", 200, "{\"result\":{\"uploadUrl\":\"https://bedrock.frontendlegacy.realms.minecraft-services.net/upload\",\"token\":\"t\"}}");
        try {
            final Screen add = client.gui.screen();
            add.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(pack.toString());
            TestScreens.clickButton(add, "Save");
            // Uploading first and then failing to attach the pack would leave it uploaded but unused
            final long until = System.nanoTime() + 1_000_000_000L;
            // For about one second the client is ticked every 5 ms, stopping early if an upload
            // request shows up.
            while (System.nanoTime() < until && web.requests().stream().noneMatch(request -> request.uri().getPath().endsWith("/packs/upload"))) {
                client.tick();
                Thread.sleep(5);
            }
            assertTrue(web.requests().stream().noneMatch(request -> request.uri().getPath().endsWith("/packs/upload")));
        } finally {
            // The temporary pack is deleted whether or not the assertions pass.
            java.nio.file.Files.delete(pack);
        }
    }

    @Test
    void memberWhoseRoleGrantsSavesOpensThem() {
        // The Operator role of Realm 7 grants the "world" action. The Owner assignment is for
        // Realm 8.
        web.answer("GET", REALMS + "worlds/7/roles", 200, "{\"definitions\":[{\"roleName\":\"Operator\",\"actions\":[\"world\"]}],"
                + "\"assignments\":[{\"realmId\":7,\"role\":\"Operator\"},{\"realmId\":8,\"role\":\"Owner\"}]}");
        // Backups are listed for the active slot 1.
        web.answer("GET", REALMS + "worlds/7/slot/1/backups", 200, "{\"backups\":[{\"backupId\":\"b1\",\"name\":\"Before the raid\",\"type\":\"Manual\"}]}");
        // Someone else owns the Realm: only the Operator role of this Realm grants the saves
        final Screen saves = open("{}", "99", "Saves");
        assertEquals("World saves", saves.getTitle().getString());
        // The second row is the backup: its name followed by a colon and further text.
        assertTrue(TestScreens.rows(saves).get(1).startsWith("Before the raid: "), TestScreens.rows(saves).toString());
    }

    /// The Stories screen of the Realm, whose club is 55.
    private Screen stories() {
        // Replaces setUp's list with one that carries clubId 55, which both the feed URL and the
        // posted story's timeline use.
        web.answer("GET", REALMS + "worlds", 200, "{\"servers\":[{\"id\":7,\"name\":\"Castle\",\"owner\":\"Alex\",\"state\":\"OPEN\",\"clubId\":55}]}");
        final Screen realms = realms();
        TestScreens.clickRow(realms, "Castle");
        TestScreens.clickButton(realms, "Stories");
        final Screen stories = client.gui.screen();
        // Ready once the first row no longer reads Loading....
        TestScreens.tickUntil(client, 3000, "the stories", () -> !TestScreens.rows(stories).getFirst().equals("Loading..."));
        return stories;
    }

    @Test
    void realmEventIsAmongTheStories() {
        web.answer("GET", FEED, 200, "{\"activityItems\":[{\"itemRoot\":\"userposts.xboxlive.com/users/xuid(11)/posts/p1/timelines/Club/55\","
                + "\"itemText\":\"Hello\",\"date\":\"2029-01-01T00:00:00Z\",\"authorInfo\":{\"name\":\"Steve\"}}]}");
        web.answer("GET", REALMS + "worlds/7/events", 200, "{\"events\":[{\"id\":\"e1\",\"timestamp\":\"2030-01-01T00:00:00Z\"}]}");
        // The later-dated event row comes before the post. The event has no text, which leaves an
        // empty field before the separator.
        assertEquals(List.of("Realm event:  · 2030-01-01T00:00:00Z", "Steve: Hello · 2029-01-01T00:00:00Z"), TestScreens.rows(stories()));
    }

    @Test
    void storyWithAScreenshotIsUploadedAndPosted() throws Exception {
        final String media = "https://mediahub.xboxlive.com/screenshots/";
        web.answer("GET", FEED, 200, "{}");
        // The create answer hands out the content id c1, its publish URI, and two upload URIs that
        // carry a query.
        web.answer("POST", media + "create", 200, "{\"contentId\":\"c1\",\"publishUri\":\"" + media + "c1/publish\","
                + "\"contentUploadUri\":\"https://media1.blob.core.windows.net/c1?sv=1\",\"thumbnailUploadUri\":\"https://media1.blob.core.windows.net/t1?sv=1\"}");
        web.answer("PUT", "https://media1.blob.core.windows.net/c1", 201, "");
        web.answer("PUT", "https://media1.blob.core.windows.net/t1", 201, "");
        web.answer("POST", media + "c1/publish", 200, "{}");
        web.answer("POST", "https://userposts.xboxlive.com/users/me/posts", 201, "{}");
        final java.nio.file.Path screenshot = java.nio.file.Files.createTempFile("screenshot", ".png");
        try {
            // A 4 by 2 RGB image written as PNG, so the uploaded bytes can be compared with the
            // file.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", screenshot.toFile());
            final Screen stories = stories();
            TestScreens.clickButton(stories, "Post story");
            final Screen pathScreen = client.gui.screen();
            pathScreen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(screenshot.toString());
            TestScreens.clickButton(pathScreen, "Save");
            // Ready once neither the path screen nor the stories screen is shown; the screen
            // showing then is the one for the story's text.
            TestScreens.tickUntil(client, 3000, "the story's text", () -> client.gui.screen() != pathScreen && client.gui.screen() != stories);
            final Screen textScreen = client.gui.screen();
            textScreen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("Our castle");
            TestScreens.clickButton(textScreen, "Save");
            TestScreens.tickUntil(client, 5000, "the post", () -> client.gui.screen() == stories);
            final byte[] image = java.nio.file.Files.readAllBytes(screenshot);
            // The content upload's body must be the file's exact bytes.
            assertTrue(web.requests().stream().anyMatch(request -> request.method().equals("PUT") && request.uri().getPath().equals("/c1")
                    && java.util.Arrays.equals(request.body(), image)));
            final JsonObject post = JsonParser.parseString(web.requests().stream().filter(request -> request.uri().getPath().equals("/users/me/posts"))
                    .findFirst().orElseThrow().text()).getAsJsonObject();
            assertEquals("XboxLink", post.get("postType").getAsString());
            assertEquals("Our castle", post.get("postText").getAsString());
            // The locator is built from the account's xuid and the content id c1.
            assertEquals("screenshotsmetadata.xboxlive.com/users/xuid(" + account.getXboxUserProfile().getCached().getId()
                    + ")/scids/00000000-0000-0000-0000-000000000000/screenshots/c1", post.getAsJsonObject("postTypeData").get("locator").getAsString());
            // The story goes to the timeline of club 55.
            assertEquals("55", post.getAsJsonArray("timelines").get(0).getAsJsonObject().get("timeLineOwner").getAsString());
        } finally {
            java.nio.file.Files.delete(screenshot);
        }
    }

    @Test
    void refusedSaveIsShownAsAToast() {
        web.answer("POST", REALMS + "worlds/7/configuration", 403, "{}");
        // A 403 answer to the save comes back as the permission toast below.
        change(worldSettings("{\"difficulty\":1,\"gameMode\":0}"), "difficulty", "2");
        // Answers to the previous test's screens may still come in, so the toast is looked for among the others
        TestScreens.tickUntil(client, 3000, "the toast",
                () -> TestScreens.toasts(client).contains("You do not have permission to do this on this Realm."));
    }

    @Test
    void realmsListErrorIsShownAsAToastAndJoinsNothing() {
        // A 503 answer with errorMsg is shown using that message text.
        web.answer("GET", REALMS + "worlds", 503, "{\"errorMsg\":\"Realms is under maintenance\"}");
        client.gui.setScreen(new BedrockRealmsScreen());
        TestScreens.tickUntil(client, 3000, "the toast", () -> TestScreens.toasts(client).contains("Realms is under maintenance"));
        assertNull(client.getConnection());
    }

    @Test
    void storiesFeedPagesWithTheContinuationToken() {
        // The feed call's result is ignored, with errors turned into null, because only the
        // request's query is checked.
        new BedrockRealmStories(account, "55").feed("next page").exceptionally(error -> null).join();
        final String query = web.requests().stream().filter(request -> request.uri().getPath().endsWith("/Activity/Feed"))
                .toList().getLast().uri().getRawQuery();
        // The token is query-encoded, the space becoming +, and comes after imgSrc=Known.
        assertTrue(query.endsWith("&imgSrc=Known&contToken=next+page"), query);
    }
}
