/*
 * Drives the party service against answered PlayFab lobby requests to check three things: leader
 * publishing, member travel, and the reply to the server's cookie. A lobby Owner of E1 matches the
 * entity id from LoginWithXbox and makes the account the leader; E2 makes it a member. Each test
 * sets the lobby, and published reads back what the client last sent through UpdateLobby.
 */
package com.viaversion.viafabricplus.bedrock.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;
import net.raphimc.viabedrock.ViaBedrock;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.web.LocalWebServices;

/// Party travel: the leader publishes where it plays, a following member goes there, the server's cookie is answered.
class BedrockPartyTest {
    private static final String PLAYFAB = "https://20ca2.playfabapi.com/";
    private LocalWebServices web;
    private Minecraft client;
    private BedrockAuthManager account;

    @BeforeEach
    void setUp() throws Exception {
        web = LocalWebServices.start();
        client = TestClient.start();
        account = TestScreens.signIn("Alex");
        web.answer("POST", PLAYFAB + "Client/LoginWithXbox", 200,
                "{\"data\":{\"EntityToken\":{\"Entity\":{\"Id\":\"E1\"},\"EntityToken\":\"t1\",\"TokenExpiration\":\"2099-01-01T00:00:00Z\"}}}");
        web.answer("POST", PLAYFAB + "Lobby/FindLobbies", 200, "{\"data\":{\"Lobbies\":[{\"LobbyId\":\"L1\"}]}}");
        web.answer("POST", PLAYFAB + "Lobby/UpdateLobby", 200, "{\"data\":{}}");
    }

    @AfterEach
    void tearDown() {
        TestScreens.leave(client, web);
    }

    private void lobby(final String lobby) {
        // Only GetLobby changes between tests. The given fields are spliced into the Lobby object
        // after LobbyId L1.
        web.answer("POST", PLAYFAB + "Lobby/GetLobby", 200, "{\"data\":{\"Lobby\":{\"LobbyId\":\"L1\"," + lobby + "}}}");
    }

    private void party(final String lobby) throws Exception {
        lobby(lobby);
        // get blocks until the refresh has finished, so the account's role is known before the
        // test goes on.
        BedrockPartyService.refresh(account).get();
    }

    private String published() {
        // reduce keeps the last UpdateLobby body; if none was sent, the result is the empty
        // string.
        return web.requests().stream().filter(request -> request.uri().getPath().equals("/Lobby/UpdateLobby"))
                .map(LocalWebServices.Request::text).reduce((first, last) -> last).orElse("");
    }

    @Test
    void leaderPublishesTheServerItPlaysOn() throws Exception {
        party("\"Owner\":{\"Id\":\"E1\"}");
        TestClient.joinBedrock();
        // Publishing follows the join, so the test ticks until a body exists.
        TestScreens.tickUntil(client, 3000, "the published destination", () -> !published().isEmpty());
        assertTrue(published().contains("\"DestinationType\":\"External\",\"DestinationId\":\"127.0.0.1\",\"DestinationPort\":\"19132\""),
                published());
        assertTrue(published().contains("\"LobbyId\":\"L1\""));
    }

    @Test
    void signedInMemberFollowsTheLeaderWithNoScreenOpened() {
        lobby("\"Owner\":{\"Id\":\"E2\"},\"Members\":[{\"MemberEntity\":{\"Id\":\"E2\"},\"MemberData\":{\"Xuid\":\"99\"}}],"
                + "\"LobbyData\":{\"DestinationType\":\"External\",\"DestinationId\":\"127.0.0.1\",\"DestinationPort\":\"19134\","
                + "\"DestinationScanText\":\"Castle\",\"Intent\":\"Notify\"}");
        // Nothing asks for the party: the party service looks it up for the signed-in account by itself
        TestScreens.tickUntil(client, 3000, "the party found", () -> !TestScreens.toasts(client).isEmpty());
        assertEquals("Party loading: Castle. Open Party and choose Join host to follow.", TestScreens.toasts(client).getLast());
        // Travel with host, as the Friends screen's button turns it on
        BedrockPartyTravel.following(true);
        final long started = System.nanoTime();
        TestScreens.tickUntil(client, 9000, "the travel", () -> client.getConnection() != null);
        // More than 6 seconds pass between turning following on and the connection, and tickUntil
        // allows up to 9.
        assertTrue(System.nanoTime() - started > 6_000_000_000L);
        // The client joins the destination published in LobbyData, on port 19134.
        assertEquals("127.0.0.1:19134", client.getCurrentServer().ip);
    }

    private static PacketWrapper cookie(final UserConnection user, final String intent) {
        // A clientbound packet carrying three strings in order: cookie id c-1, the intent, and the
        // scan text Arena.
        final PacketWrapper packet = PacketWrapper.create(349, Unpooled.buffer(), user);
        packet.write(BedrockTypes.STRING, "c-1");
        packet.write(BedrockTypes.STRING, intent);
        packet.write(BedrockTypes.STRING, "Arena");
        return packet;
    }

    private static boolean answer(final UserConnection user) {
        // The reply is the last packet sent to the server. It holds the cookie id, then the
        // boolean the tests read as acceptance.
        final PacketWrapper reply = user.sentToServer().getLast();
        assertEquals(350, reply.getId());
        assertEquals("c-1", reply.read(BedrockTypes.STRING));
        return reply.read(Types.BOOLEAN);
    }

    @Test
    void leaderAcceptsTheServersCookieAndPublishesIt() throws Exception {
        party("\"Owner\":{\"Id\":\"E1\"}");
        TestClient.joinBedrock();
        final UserConnection user = ViaFabricPlus.api().userConnection();
        final PacketWrapper packet = cookie(user, "OptIn");
        // handleClientbound returns true and cancels the packet, so the packet is consumed here.
        assertTrue(ViaBedrock.handleClientbound(packet));
        assertTrue(packet.isCancelled());
        // The reply is read only after a tick.
        client.tick();
        assertTrue(answer(user));
        TestScreens.tickUntil(client, 3000, "the cookie published", () -> published().contains("\"Cookie\":\"c-1\""));
        assertTrue(published().contains("\"DestinationScanText\":\"Arena\",\"Cookie\":\"c-1\",\"Intent\":\"OptIn\""), published());
    }

    @Test
    void cookieIsRefusedByAMemberAndForAnUnknownIntent() throws Exception {
        party("\"Owner\":{\"Id\":\"E2\"}");
        TestClient.joinBedrock();
        final UserConnection user = ViaFabricPlus.api().userConnection();
        // Owner E2 makes the account a member, so the cookie is refused.
        assertTrue(ViaBedrock.handleClientbound(cookie(user, "Notify")));
        client.tick();
        assertFalse(answer(user));

        // Making the account the leader while connected shows that Teleport is refused because of
        // its intent, not because of the role.
        party("\"Owner\":{\"Id\":\"E1\"}");
        assertTrue(ViaBedrock.handleClientbound(cookie(user, "Teleport")));
        client.tick();
        assertFalse(answer(user));
        // handleClientbound returns false for an empty packet with id 348.
        assertFalse(ViaBedrock.handleClientbound(PacketWrapper.create(348, Unpooled.buffer(), user)));
    }
}
