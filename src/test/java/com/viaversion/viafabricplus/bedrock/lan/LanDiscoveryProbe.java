package com.viaversion.viafabricplus.bedrock.lan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.screen.BedrockLanScreen;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.minecraft.client.Minecraft;

/// Opens the LAN screen from the ViaFabricPlus menu inside a loopback-only network namespace, with a RakNet world answering on 127.0.0.1, joins
/// what it lists and prints the result: the discovery also probes every interface's broadcast address.
public final class LanDiscoveryProbe {

    private LanDiscoveryProbe() {
    }

    public static void main(final String[] args) throws Exception {
        // The Bedrock port is bound on loopback, which is the only interface with an address
        // inside the namespace.
        try (DatagramSocket world = new DatagramSocket(19132, InetAddress.getLoopbackAddress())) {
            // The responder answers a single ping and then ends; failures are swallowed so the
            // screen's wait reports them instead.
            final Thread responder = new Thread(() -> {
                try {
                    // A longer datagram is cut to 64 bytes; only the sender's address is used for
                    // the reply.
                    final DatagramPacket ping = new DatagramPacket(new byte[64], 64);
                    world.receive(ping);
                    final byte[] pong = BedrockLanTest.pong(42L, "MCPE;Castle;2193;1.26.51;3;8;");
                    world.send(new DatagramPacket(pong, pong.length, ping.getSocketAddress()));
                } catch (final Exception ignored) {
                }
            });
            // A daemon thread still waiting for a ping cannot keep the JVM alive.
            responder.setDaemon(true);
            responder.start();
            final Minecraft client = TestClient.start();
            // The LAN button of the ViaFabricPlus menu opens the LAN screen
            final VFPScreen menu = TestScreens.mainScreenWithMixin();
            client.gui.setScreen(menu);
            TestScreens.addFooterThroughMixin(menu);
            TestScreens.clickButton(menu, "bedrock_lan.viafabricplus.button");
            final BedrockLanScreen screen = (BedrockLanScreen) client.gui.screen();
            // Discovery gets up to 10 seconds to list the world.
            TestScreens.tickUntil(client, 10_000, "the LAN world", () -> TestScreens.rows(screen).stream().anyMatch(row -> row.startsWith("Castle")));
            TestScreens.rows(screen).forEach(row -> System.out.println("ROW " + row));
            TestScreens.clickRow(screen, "Castle");
            // Without an account the world is joined with the offline login
            TestScreens.clickButton(screen, "bedrock_lan.viafabricplus.try_offline_login");
            TestScreens.clickButton(screen, "bedrock_lan.viafabricplus.join");
            // The parent test parses this line as the simple class name followed by the port.
            System.out.println("JOINED " + client.getConnection().getConnection().getRemoteAddress().getClass().getSimpleName()
                    + " " + ((InetSocketAddress) client.getConnection().getConnection().getRemoteAddress()).getPort());
        }
    }
}
