/*
 * Pings a Bedrock server's listed address over UDP and reads player counts, message and version
 * from the reply. Each resolved address is tried in turn with its own short timeout, and the first
 * valid reply wins. A resolution failure or an I/O error on every address yields a null status
 * rather than an exception.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.Nullable;

public final class BedrockServerStatus {
    private BedrockServerStatus() {
    }

    public static CompletableFuture<@Nullable Status> ping(BedrockServerCatalog.Server server) {
        if (!server.hasAddress()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            InetAddress[] addresses;
            try {
                addresses = InetAddress.getAllByName(server.host());
            } catch (IOException ignored) {
                return null;
            }
            // Sorting by raw address length puts 4-byte IPv4 addresses before 16-byte IPv6 ones.
            Arrays.sort(addresses, Comparator.comparingInt(address -> address.getAddress().length));
            for (var address : addresses) {
                try {
                    return query(address, server.port());
                } catch (IOException ignored) {
                    // try the next address
                }
            }
            return null;
        });
    }

    private static Status query(InetAddress address, int port) throws IOException {
        // The request is 33 bytes: an id byte, the current time, the 16-byte magic and a random
        // 8-byte value.
        byte[] request = ByteBuffer.allocate(1 + Long.BYTES + MAGIC.length + Long.BYTES).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x01)
                .putLong(System.currentTimeMillis())
                .put(MAGIC)
                .putLong(ThreadLocalRandom.current().nextLong())
                .array();
        try (var socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            // Connecting the datagram socket limits received packets to ones from this address and
            // port.
            socket.connect(address, port);
            long started = System.nanoTime();
            socket.send(new DatagramPacket(request, request.length));
            byte[] buffer = new byte[2048];
            var packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Latency spans send to receive, truncated to whole milliseconds.
            long latency = (System.nanoTime() - started) / 1_000_000L;
            return parse(buffer, packet.getLength(), latency);
        } catch (SocketTimeoutException exception) {
            throw new IOException("Bedrock server did not answer its status ping", exception);
        }
    }

    static Status parse(byte[] data, int length, long latencyMilliseconds) throws IOException {
        // 35 bytes is the fixed part before the message: the id byte, two 8-byte values, the
        // 16-byte magic and the 2-byte length.
        if (length < 35) throw new IOException("Bedrock server sent a short status response");
        var buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.BIG_ENDIAN);
        if (buffer.get() != 0x1c) {
            throw new IOException("Bedrock server sent an unexpected status response");
        }
        // Skips the two 8-byte values that precede the magic.
        buffer.getLong();
        buffer.getLong();
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("Bedrock server status has invalid RakNet magic");
        }
        // The message length is an unsigned 16-bit value and must fit within the bytes actually
        // received.
        int motdLength = Short.toUnsignedInt(buffer.getShort());
        if (motdLength > buffer.remaining()) {
            throw new IOException("Bedrock server status has an invalid message length");
        }
        byte[] motd = new byte[motdLength];
        buffer.get(motd);
        // The limit of -1 keeps trailing empty fields. For example, "MCPE;Lobby;1;x;3;20" gives
        // motd Lobby, version x and 3 of 20 players.
        var fields = new String(motd, StandardCharsets.UTF_8).split(";", -1);
        if (fields.length < 6 || !"MCPE".equals(fields[0])) {
            throw new IOException("Bedrock server status has an invalid MOTD");
        }
        try {
            // Negative counts are clamped to zero, while non-numeric ones fail the parse.
            return new Status(
                    Math.max(0, Integer.parseInt(fields[4])),
                    Math.max(0, Integer.parseInt(fields[5])),
                    latencyMilliseconds,
                    fields[1],
                    fields[3]);
        } catch (NumberFormatException exception) {
            throw new IOException("Bedrock server status has invalid player counts", exception);
        }
    }

    public record Status(int players, int maxPlayers, long latencyMillis, String motd, String version) {
    }

    private static final byte[] MAGIC = {
            0x00, (byte) 0xff, (byte) 0xff, 0x00, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe,
            (byte) 0xfd, (byte) 0xfd, (byte) 0xfd, (byte) 0xfd, 0x12, 0x34, 0x56, 0x78
    };
    /**
     * Receive timeout applied separately to each address tried.
     */
    private static final int TIMEOUT_MILLIS = 1_200;
}
