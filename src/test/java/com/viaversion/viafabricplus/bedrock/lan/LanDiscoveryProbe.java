package com.viaversion.viafabricplus.bedrock.lan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

/// Runs the LAN discovery inside a loopback-only network namespace, with a RakNet world answering on 127.0.0.1,
/// and prints what it found: the discovery also probes every interface's broadcast address.
public final class LanDiscoveryProbe {

    private LanDiscoveryProbe() {
    }

    public static void main(final String[] args) throws Exception {
        try (DatagramSocket world = new DatagramSocket(19132, InetAddress.getLoopbackAddress())) {
            final Thread responder = new Thread(() -> {
                try {
                    final DatagramPacket ping = new DatagramPacket(new byte[64], 64);
                    world.receive(ping);
                    final byte[] pong = BedrockLanTest.pong(42L, "MCPE;Castle;2193;1.26.51;3;8;");
                    world.send(new DatagramPacket(pong, pong.length, ping.getSocketAddress()));
                } catch (final Exception ignored) {
                }
            });
            responder.setDaemon(true);
            responder.start();
            for (final BedrockLanWorld found : BedrockLanDiscovery.discover().get(20, TimeUnit.SECONDS)) {
                System.out.println("WORLD " + found.transport() + " " + found.name() + " " + found.players() + "/" + found.maxPlayers()
                        + " " + found.responder().getAddress().getHostAddress() + ":" + found.responder().getPort());
            }
        }
    }
}
