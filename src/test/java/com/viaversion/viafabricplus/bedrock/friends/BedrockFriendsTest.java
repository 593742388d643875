/*
 * Drives the Bedrock friends screen against canned Xbox web answers and checks what it lists and
 * joins. Each test starts local web services, starts the client, signs in as Alex, and serves a
 * people list with an offline friend Zed and an online friend Steve. It also serves a session
 * query that returns one handle, h-1, for Steve's world Island. Each test then answers the
 * per-handle session lookup in its own way, and that answer decides whether the join connects,
 * shows a toast or never starts.
 */
package com.viaversion.viafabricplus.bedrock.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.screen.BedrockFriendsScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import org.cloudburstmc.netty.channel.nethernet.config.NetherNetAddress;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.web.LocalWebServices;

/// Friends and the worlds they host: listed, and a world joined over NetherNet.
class BedrockFriendsTest {
    /**
     * Prefix shared by the session query and the per-handle session lookups; joining h-1 reads
     * SESSIONS + "h-1/session".
     */
    private static final String SESSIONS = "https://sessiondirectory.xboxlive.com/handles/";
    private LocalWebServices web;
    private Minecraft client;

    @BeforeEach
    void setUp() throws Exception {
        // Web services start before the client, and the sign-in comes before the answers, so the
        // friends screen finds an account and canned replies from its first request.
        web = LocalWebServices.start();
        client = TestClient.start();
        TestScreens.signIn("Alex");
        web.answer("GET", "https://peoplehub.xboxlive.com/users/me/people/social/decoration/presencedetail", 200,
                "{\"people\":[{\"xuid\":\"11\",\"gamertag\":\"Zed\",\"presenceState\":\"Offline\"},"
                        + "{\"xuid\":\"12\",\"gamertag\":\"Steve\",\"displayName\":\"Steve\",\"presenceState\":\"Online\",\"presenceText\":\"Playing\"}]}");
        web.answer("POST", SESSIONS + "query", 200, "{\"results\":[{\"id\":\"h-1\",\"relatedInfo\":{\"membersCount\":2,\"maxMembersCount\":8},"
                + "\"customProperties\":{\"hostName\":\"Steve\",\"worldName\":\"Island\",\"version\":\"1.26.51\"}}]}");
    }

    @AfterEach
    void tearDown() {
        TestScreens.leave(client, web);
    }

    /**
     * The caller must answer the h-1/session lookup first, because the join button reads it. The
     * helper waits until a row shows Island, because the list fills in over ticks and is empty
     * right after setScreen.
     */
    private BedrockFriendsScreen joinIsland() {
        final BedrockFriendsScreen screen = new BedrockFriendsScreen();
        client.gui.setScreen(screen);
        TestScreens.tickUntil(client, 3000, "the friends", () -> TestScreens.rows(screen).stream().anyMatch(row -> row.contains("Island")));
        TestScreens.clickRow(screen, "Island");
        TestScreens.clickButton(screen, "bedrock_friends.viafabricplus.join");
        return screen;
    }

    @Test
    void friendsWorldIsListedAndJoinedOverNetherNet() {
        web.answer("GET", SESSIONS + "h-1/session", 200, "{\"properties\":{\"custom\":{\"worldName\":\"Island\","
                + "\"SupportedConnections\":[{\"ConnectionType\":6,\"HostIpAddress\":\"127.0.0.1\"},{\"ConnectionType\":3,\"NetherNetId\":\"987654321\"}]}}}");
        final BedrockFriendsScreen screen = joinIsland();
        final String rows = String.join("|", TestScreens.rows(screen));
        // Online Steve must come before offline Zed; the joined rows are passed as the failure
        // message.
        assertTrue(rows.indexOf("Steve") < rows.indexOf("Zed") && rows.contains("Island"), rows);
        TestScreens.tickUntil(client, 3000, "the join", () -> client.getConnection() != null);
        assertEquals(new NetherNetAddress("987654321"), client.getConnection().getConnection().getRemoteAddress());
        assertEquals("nethernet.viafabricplus.localhost", client.getCurrentServer().ip);
    }

    @Test
    void worldsWithoutANetherNetConnectionOrClosedAreNotJoined() {
        // Only a type 6 connection is offered, with no NetherNet id, so this join ends in the
        // first toast.
        web.answer("GET", SESSIONS + "h-1/session", 200,
                "{\"properties\":{\"custom\":{\"SupportedConnections\":[{\"ConnectionType\":6,\"HostIpAddress\":\"127.0.0.1\"}]}}}");
        joinIsland();
        TestScreens.tickUntil(client, 3000, "the toast", () -> !TestScreens.toasts(client).isEmpty());
        // This replaces the earlier answer for the same URL; a closed session gives the second
        // toast.
        web.answer("GET", SESSIONS + "h-1/session", 200, "{\"properties\":{\"system\":{\"closed\":true}}}");
        joinIsland();
        // Toasts pile up, so the wait is for two of them rather than for a non-empty list.
        TestScreens.tickUntil(client, 3000, "the toast", () -> TestScreens.toasts(client).size() == 2);
        assertEquals(List.of("This world cannot be joined from Java Edition", "This world is not accepting players"), TestScreens.toasts(client));
        assertNull(client.getConnection());
    }

    @Test
    void xboxErrorIsShownAsAToast() {
        // A 401 from the people list overrides the answer from setUp and is shown as an expired
        // sign-in.
        web.answer("GET", "https://peoplehub.xboxlive.com/users/me/people/social/decoration/presencedetail", 401, "{}");
        client.gui.setScreen(new BedrockFriendsScreen());
        TestScreens.tickUntil(client, 3000, "the toast", () -> !TestScreens.toasts(client).isEmpty());
        assertEquals(List.of("Your Xbox sign-in has expired. Sign in again."), TestScreens.toasts(client));
    }
}
