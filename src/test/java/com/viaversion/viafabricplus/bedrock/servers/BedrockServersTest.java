/*
 * Tests the featured servers screen against prepared discovery and gatherings answers. Discovery
 * points the gatherings service at GATHERINGS, whose catalog blob lists servers built by item. A
 * server with an address is pinged over UDP on the loopback and joined directly. One without an
 * address shows the catalog's player count and is joined through a join-experience request. A
 * failed join, a failing catalog and a signed-out account are each checked for what the screen
 * shows and for leaving the client unconnected.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetJsonRpcAddress;
import com.viaversion.viafabricplus.bedrock.screen.BedrockServersScreen;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.web.LocalWebServices;

/// The featured Bedrock servers: listed from the catalog, pinged on this machine, joined.
class BedrockServersTest {
    /**
     * Discovery lookup for the client build; its answer says where the gatherings service lives.
     */
    private static final String DISCOVERY = "https://client.discovery.minecraft-services.net/api/v1.0/discovery/MinecraftPE/builds/1.26.51";
    private static final String GATHERINGS = "https://gatherings.minecraft-services.net";
    private LocalWebServices web;
    private Minecraft client;

    @BeforeEach
    void setUp() throws Exception {
        web = LocalWebServices.start();
        web.answer("GET", DISCOVERY, 200,
                "{\"result\":{\"serviceEnvironments\":{\"gatherings\":{\"prod\":{\"serviceUri\":\"" + GATHERINGS + "\"}}}}}");
        // Player counts are keyed by experience id: item "2" gets experience "exp-2", so its row
        // shows 41.
        web.answer("GET", GATHERINGS + "/api/v2.0/dataquery/playercounts", 200, "{\"result\":[{\"experienceId\":\"exp-2\",\"playerCount\":41}]}");
        client = TestClient.start();
        TestScreens.signIn("Alex");
    }

    @AfterEach
    void tearDown() {
        client.disconnect();
        client.gui.setScreen(null);
        // Toasts are cleared too, since the failed-join test reads them.
        client.getToastManager().clear();
        TestScreens.signIn(null);
        web.reset();
    }

    /**
     * The experience id is "exp-" plus the item id; an empty host with port 0 makes a server
     * without an address.
     */
    private static String item(final String id, final String name, final String host, final int port) {
        return "{\"Id\":\"" + id + "\",\"Title\":{\"neutral\":\"" + name + "\"},\"Description\":{\"neutral\":\"A server\"},"
                + "\"DisplayProperties\":{\"creatorName\":\"Maker\",\"experienceId\":\"exp-" + id + "\",\"url\":\"" + host + "\",\"port\":" + port + "}}";
    }

    private void catalog(final String... items) {
        // Every catalog request gets this same answer until the web services are reset.
        web.answer("POST", GATHERINGS + "/api/v2.0/discovery/blob/client", 200, "{\"data\":{\"Items\":[" + String.join(",", items) + "]}}");
    }

    private BedrockServersScreen open(final String row) {
        final BedrockServersScreen screen = new BedrockServersScreen();
        client.gui.setScreen(screen);
        // The catalog loads over later ticks, so the client is ticked until a row contains the
        // text, failing after 5000.
        TestScreens.tickUntil(client, 5000, "the catalog", () -> TestScreens.rows(screen).stream().anyMatch(text -> text.contains(row)));
        return screen;
    }

    @Test
    void catalogServerIsPingedAndJoined() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the catalog item then
        // advertises.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // One ping is answered; the MOTD's fifth and sixth fields, 7 and 100, are what the row
            // shows as "7/100".
            final Thread responder = Thread.ofVirtual().start(() -> pong(server, "MCPE;Hive;2193;1.26.51;7;100;1;Hive;Survival"));
            catalog(item("1", "Hive", "127.0.0.1", server.getLocalPort()));
            final BedrockServersScreen screen = open("7/100");
            // Waits up to a second for the responder to finish.
            responder.join(1000);
            assertTrue(TestScreens.rows(screen).getFirst().startsWith("Hive, Maker, 7/100  "), TestScreens.rows(screen).toString());
            // The last request to the gatherings host must carry an authorization header; the host
            // is matched as a suffix of GATHERINGS.
            assertTrue(web.requests().stream().filter(request -> GATHERINGS.endsWith(request.uri().getHost())).toList().getLast()
                    .headers().get("authorization") != null);

            TestScreens.clickRow(screen, "Hive");
            TestScreens.clickButton(screen, "bedrock_servers.viafabricplus.join");
            TestScreens.tickUntil(client, 2000, "the join", () -> client.getConnection() != null);
            // The join uses the catalog's host and port and sets the target to the latest Bedrock
            // version.
            assertEquals("127.0.0.1:" + server.getLocalPort(), client.getCurrentServer().ip);
            assertEquals(BedrockProtocolVersion.BEDROCK_LATEST, ViaFabricPlus.api().targetVersion());
        }
    }

    /// Answers one RakNet unconnected ping with a pong carrying the MOTD.
    private static void pong(final DatagramSocket socket, final String motd) {
        try {
            // The 64-byte buffer holds the ping; the three-second timeout ends the responder if no
            // ping arrives.
            final DatagramPacket ping = new DatagramPacket(new byte[64], 64);
            socket.setSoTimeout(3000);
            socket.receive(ping);
            final ByteBuffer request = ByteBuffer.wrap(ping.getData());
            // Skips the leading id byte, then reads the eight-byte time and the sixteen magic
            // bytes, which the pong echoes.
            request.get();
            final long time = request.getLong();
            final byte[] magic = new byte[16];
            request.get(magic);
            final byte[] text = motd.getBytes(StandardCharsets.UTF_8);
            // Length 35 plus the MOTD: one id byte, the echoed time, an eight-byte value, the
            // sixteen magic bytes and a two-byte length, 1 + 8 + 8 + 16 + 2.
            final byte[] reply = ByteBuffer.allocate(35 + text.length).put((byte) 0x1c).putLong(time).putLong(42L).put(magic)
                    .putShort((short) text.length).put(text).array();
            socket.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
        } catch (final Exception e) {
            // Any failure, the timeout included, ends the responder; the test then fails waiting
            // for the row.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void serverWithoutAddressIsJoinedThroughItsExperience() {
        catalog(item("2", "Lobby", "", 0));
        // The answer's address and port become the NetherNet JSON-RPC network id "4242:1".
        web.answer("POST", GATHERINGS + "/api/v2.0/join/experience", 200,
                "{\"result\":{\"ipV4Address\":\"4242\",\"port\":1,\"networkProtocol\":\"NETHERNET_JSONRPC\"}}");
        // Not pinged: the row shows the catalog's player count
        final BedrockServersScreen screen = open("Lobby, Maker, 41");
        TestScreens.clickRow(screen, "Lobby");
        TestScreens.clickButton(screen, "bedrock_servers.viafabricplus.join");
        TestScreens.tickUntil(client, 3000, "the join", () -> client.getConnection() != null);
        final NetherNetJsonRpcAddress address = assertInstanceOf(NetherNetJsonRpcAddress.class,
                client.getConnection().getConnection().getRemoteAddress());
        assertEquals("4242:1", address.getNetworkId());
        // The join request body names the chosen row's experience.
        assertTrue(web.requests().getLast().text().contains("\"experienceId\":\"exp-2\""));
    }

    @Test
    void failedExperienceJoinIsToldAndLeavesTheClientWhereItWas() {
        catalog(item("2", "Lobby", "", 0));
        // An empty address with port 0 is treated as a failed join.
        web.answer("POST", GATHERINGS + "/api/v2.0/join/experience", 200, "{\"result\":{\"ipV4Address\":\"\",\"port\":0}}");
        final BedrockServersScreen screen = open("Lobby");
        TestScreens.clickRow(screen, "Lobby");
        TestScreens.clickButton(screen, "bedrock_servers.viafabricplus.join");
        TestScreens.tickUntil(client, 3000, "the toast", () -> !TestScreens.toasts(client).isEmpty());
        // The toast names the server, and no connection is left open.
        assertEquals(List.of("bedrock_servers.viafabricplus.join_failed Lobby"), TestScreens.toasts(client));
        assertNull(client.getConnection());
    }

    @Test
    void catalogFailureAndSignedOutAreShownInTheList() {
        // A 500 answer makes the list show the failure, while refresh stays available.
        web.answer("POST", GATHERINGS + "/api/v2.0/discovery/blob/client", 500, "{}");
        final BedrockServersScreen failed = open("bedrock_servers.viafabricplus.load_failed");
        assertTrue(TestScreens.button(failed, "bedrock_servers.viafabricplus.refresh").active);

        TestScreens.signIn(null);
        // Catalog requests are counted before reopening signed out, to show that no new request is
        // made.
        final long asked = catalogRequests();
        final BedrockServersScreen signedOut = open("bedrock_servers.viafabricplus.sign_in");
        // One more tick gives the screen a chance to request before the counts are compared.
        client.tick();
        assertFalse(TestScreens.button(signedOut, "bedrock_servers.viafabricplus.refresh").active);
        assertEquals(asked, catalogRequests());
    }

    private long catalogRequests() {
        // Catalog requests are matched by path only.
        return web.requests().stream().filter(request -> request.uri().getPath().equals("/api/v2.0/discovery/blob/client")).count();
    }
}
