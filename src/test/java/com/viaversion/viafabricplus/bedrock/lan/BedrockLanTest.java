/*
 * Tests Bedrock LAN discovery and joining in three ways: parsing RakNet pong advertisements,
 * joining a listed world through its responder's address, and a full run of the LAN screen in a
 * separate process. The pong helper builds the bytes used both by the parser tests and by
 * LanDiscoveryProbe's responder. RESPONDER is the sender address the parser is given.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import org.junit.jupiter.api.Test;

class BedrockLanTest {
    /**
     * Port 19132 is the one the probe's world socket binds. A joined world's address is expected
     * to keep this port.
     */
    private static final InetSocketAddress RESPONDER = new InetSocketAddress(InetAddress.getLoopbackAddress(), 19132);

    /// A RakNet unconnected pong as a Bedrock LAN world sends it.
    static byte[] pong(final long networkId, final String advertisement) throws ReflectiveOperationException {
        final Field magic = BedrockLanDiscovery.class.getDeclaredField("RAKNET_MAGIC");
        magic.setAccessible(true);
        final byte[] text = advertisement.getBytes(StandardCharsets.UTF_8);
        final byte[] offline = (byte[]) magic.get(null);
        // Layout in order: one leading byte, a zero long, the network id, the magic bytes read
        // from the discovery class, a two-byte text length, then the UTF-8 text. The buffer is
        // sized to exactly that sum.
        return ByteBuffer.allocate(1 + 8 + 8 + offline.length + 2 + text.length).put((byte) 0x1c).putLong(0L).putLong(networkId)
                .put(offline).putShort((short) text.length).put(text).array();
    }

    @Test
    void lanWorldOnThisMachineIsListedAndJoined() throws IOException, InterruptedException {
        // Discovery probes every interface's broadcast address, so it runs where only loopback exists
        final Process probe = new ProcessBuilder("unshare", "-n", "sh", "-c", "ip link set lo up && exec \"$0\" -cp \"$1\" " + LanDiscoveryProbe.class.getName(),
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), System.getProperty("java.class.path"))
                .redirectErrorStream(true).start();
        // The probe runs in its own network namespace made by unshare -n. There sh brings loopback
        // up and execs the java binary and class path, passed as $0 and $1. Stderr is merged into
        // stdout, so the whole output serves as the failure message.
        assertTrue(probe.waitFor(60, TimeUnit.SECONDS), "LAN probe did not finish");
        final String output = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, probe.exitValue(), output);
        // Exactly one JOINED line may appear, naming the remote address class and port 19132.
        assertEquals(List.of("JOINED BedrockLanInetSocketAddress 19132"), output.lines().filter(line -> line.startsWith("JOINED ")).toList(), output);
        assertTrue(output.lines().anyMatch(line -> line.startsWith("ROW Castle")), output);
    }

    @Test
    void advertisementsMustDescribeAPlayableWorld() throws ReflectiveOperationException {
        // Rejected: nine players over a maximum of eight, an edition other than MCPE, and a text
        // cut off after three fields.
        assertNull(read(pong(1L, "MCPE;Full;2193;1.26.51;9;8;")));
        assertNull(read(pong(1L, "MCEE;Other;2193;1.26.51;1;8;")));
        assertNull(read(pong(1L, "MCPE;Short;2193")));
        final byte[] corrupted = pong(1L, "MCPE;Castle;2193;1.26.51;1;8;");
        // Index 20 lies past the 17 bytes of the leading byte and the two longs. Flipping one bit
        // there changes the bytes after them while the advertisement text stays valid.
        corrupted[20] ^= 1;
        assertNull(read(corrupted));
    }

    @Test
    void listedWorldIsJoinedOverItsResponder() throws ReflectiveOperationException {
        final BedrockLanWorld world = read(pong(42L, "MCPE;Castle;2193;1.26.51;3;8;"));
        final Minecraft client = TestClient.start();
        // What the LAN screen's Join does with the selected world
        BedrockConnectionUtil.connectLan(new BedrockLanAddress(world, BedrockLanWorld.AuthMode.ONLINE));
        // Joining the world read from the pong, with ONLINE auth, switched the target version to
        // the latest Bedrock one.
        assertEquals(BedrockProtocolVersion.BEDROCK_LATEST, ViaFabricPlus.api().targetVersion());
        final BedrockLanInetSocketAddress target = assertInstanceOf(BedrockLanInetSocketAddress.class,
                client.getConnection().getConnection().getRemoteAddress());
        assertEquals(RESPONDER.getPort(), target.getPort());
        client.disconnect();
    }

    private static BedrockLanWorld read(final byte[] pong) {
        // The whole array length is passed as the packet length, and RESPONDER as the sender.
        return BedrockLanDiscovery.readRakNetResponse(pong, pong.length, RESPONDER);
    }
}
