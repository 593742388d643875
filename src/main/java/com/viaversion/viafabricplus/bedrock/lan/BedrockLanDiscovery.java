/*
 * Finds Bedrock LAN worlds by broadcasting discovery requests over NetherNet and RakNet at the
 * same time. discover runs one asynchronous probe per transport and joins their results. Each
 * probe sends one request to loopback and to every IPv4 broadcast address, then collects replies
 * for three seconds. It parses each reply with the matching reader and keeps one world per network
 * id. The readers return null for any malformed reply instead of throwing.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.jetbrains.annotations.Nullable;

public final class BedrockLanDiscovery {
    private static final int NETHERNET_PORT = 7551;
    private static final int RAKNET_PORT = 19_132;
    /**
     * Size of each receive buffer; DatagramSocket truncates longer datagrams to this length, and
     * it is also the upper bound for a NetherNet reply.
     */
    private static final int MAX_PACKET_SIZE = 8192;
    private static final long SCAN_DURATION_NANOS = TimeUnit.SECONDS.toNanos(3L);
    private static final byte[] RAKNET_MAGIC = HexFormat.of().parseHex("00ffff00fefefefefdfdfdfd12345678");
    /**
     * Supplies the random 64-bit value placed in each request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private BedrockLanDiscovery() {
    }

    /**
     * NetherNet worlds come first, then RakNet ones; removing duplicates happens only inside a
     * probe, so a host that answers on both transports appears twice. A failing probe still
     * returns a list, so the combined future completes with whatever was found.
     */
    public static CompletableFuture<List<BedrockLanWorld>> discover() {
        final var netherNet = CompletableFuture.supplyAsync(() -> probe(true));
        final var rakNet = CompletableFuture.supplyAsync(() -> probe(false));
        return netherNet.thenCombine(rakNet, (first, second) -> {
            final var worlds = new ArrayList<>(first);
            worlds.addAll(second);
            return List.copyOf(worlds);
        });
    }

    private static List<BedrockLanWorld> probe(final boolean netherNet) {
        final Map<Long, BedrockLanWorld> worlds = new HashMap<>();
        final var port = netherNet ? NETHERNET_PORT : RAKNET_PORT;
        // Port 0 binds an ephemeral local port, and the 250 ms timeout keeps receive from blocking
        // long past the deadline.
        try (var socket = new DatagramSocket(0)) {
            socket.setBroadcast(true);
            socket.setSoTimeout(250);
            final var request = netherNet ? netherNetRequest() : rakNetRequest();
            for (final var target : broadcastAddresses()) {
                socket.send(new DatagramPacket(request, request.length, target, port));
            }
            final var deadline = System.nanoTime() + SCAN_DURATION_NANOS;
            // A timed-out receive just loops back, so the probe always lasts the full scan window.
            while (System.nanoTime() < deadline) {
                final var reply = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
                try {
                    socket.receive(reply);
                } catch (final SocketTimeoutException ignored) {
                    continue;
                }
                final var responder = new InetSocketAddress(reply.getAddress(), reply.getPort());
                final var world = netherNet
                    ? readNetherNetResponse(reply.getData(), reply.getLength(), responder)
                    : readRakNetResponse(reply.getData(), reply.getLength(), responder);
                if (world != null) {
                    final var previous = worlds.get(world.networkId());
                    // Keep the first responder, except that a non-loopback one replaces a loopback one
                    if (previous != null && (!previous.responder().getAddress().isLoopbackAddress()
                        || world.responder().getAddress().isLoopbackAddress())
                    ) {
                        continue;
                    }
                    // Worlds are keyed by network id, so repeat answers from the same world
                    // arriving through several broadcast targets collapse into one entry.
                    worlds.put(world.networkId(), world);
                }
            }
        } catch (final Exception ignored) {
        }
        // Any socket or send failure ends the probe early but still returns the worlds collected
        // so far.
        return List.copyOf(worlds.values());
    }

    /**
     * Loopback is always included, so a world hosted on this machine is found too. The other
     * targets are the broadcast addresses of IPv4 addresses on interfaces that are up and not
     * loopback, and the set merges interfaces that share a broadcast address.
     */
    private static Set<InetAddress> broadcastAddresses() throws IOException {
        final Set<InetAddress> addresses = new HashSet<>();
        addresses.add(InetAddress.getByName("127.0.0.1"));
        final var interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            final var network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;
            for (final var address : network.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                    addresses.add(address.getBroadcast());
                }
            }
        }
        return addresses;
    }

    private static byte[] netherNetRequest() throws Exception {
        final var data = Unpooled.buffer(18);
        try {
            // The 18-byte body is a little-endian zero short, a random little-endian long and
            // eight zero bytes. It is encrypted into a new byte array, so the plaintext buffer can
            // be released.
            data.writeShortLE(0).writeLongLE(RANDOM.nextLong()).writeZero(8);
            return NetherNetConstants.encryptDiscoveryPacket(data);
        } finally {
            data.release();
        }
    }

    private static byte[] rakNetRequest() {
        final var data = Unpooled.buffer(33);
        try {
            // The 33-byte body is id byte 1, the current time in milliseconds, the 16 magic bytes
            // and a random long. It is copied out so the buffer can be released.
            data.writeByte(1)
                .writeLong(System.currentTimeMillis())
                .writeBytes(RAKNET_MAGIC)
                .writeLong(RANDOM.nextLong());
            final var request = new byte[data.readableBytes()];
            data.readBytes(request);
            return request;
        } finally {
            data.release();
        }
    }

    /**
     * Takes 50 to MAX_PACKET_SIZE encrypted bytes. After decryption it expects a little-endian
     * short equal to 1, the network id, eight skipped bytes and a length-prefixed hex string that
     * decodes to the advertisement. Both buffers are released in finally blocks, and any exception
     * gives null.
     */
    static @Nullable BedrockLanWorld readNetherNetResponse(
        final byte[] packet,
        final int length,
        final InetSocketAddress responder
    ) {
        if (length < 50 || length > MAX_PACKET_SIZE) return null;
        final var encrypted = Unpooled.wrappedBuffer(packet, 0, length);
        try {
            final var response = NetherNetConstants.decryptDiscoveryPacket(encrypted);
            if (response == null) return null;
            try {
                // 22 bytes is the type short, id, skipped block and length int together (2 + 8 + 8
                // + 4).
                if (response.readableBytes() < 22 || response.readUnsignedShortLE() != 1) return null;
                final var networkId = response.readLongLE();
                response.skipBytes(8);
                final var hexLength = response.readIntLE();
                // The hex text must be an even length from 2 to 4096 and fill exactly the rest of
                // the packet; 6 hex characters decode to 3 advertisement bytes. A zero network id
                // is rejected.
                if (networkId == 0L || hexLength < 2 || hexLength > 4096
                    || (hexLength & 1) != 0 || response.readableBytes() != hexLength
                ) {
                    return null;
                }
                final var hex = new byte[hexLength];
                response.readBytes(hex);
                final var advertisement = HexFormat.of().parseHex(new String(hex, StandardCharsets.US_ASCII));
                return readNetherNetAdvertisement(advertisement, networkId, responder);
            } finally {
                response.release();
            }
        } catch (final Exception ignored) {
            return null;
        } finally {
            encrypted.release();
        }
    }

    static @Nullable BedrockLanWorld readNetherNetAdvertisement(
        final byte[] advertisement,
        final long networkId,
        final InetSocketAddress responder
    ) {
        final var data = Unpooled.wrappedBuffer(advertisement);
        try {
            // Fields are read in a fixed order, and unnamed ones are read and discarded only to
            // advance the position. A bad varint, boolean or string length throws, which becomes
            // null.
            if (data.readUnsignedByte() != 0x07) return null;
            final var motd = readString(data);
            final var protocol = readZigZag(data);
            final var version = readString(data);
            final var levelName = readString(data);
            final var players = readZigZag(data);
            final var maxPlayers = readZigZag(data);
            readZigZag(data);
            readBoolean(data);
            readBoolean(data);
            final var online = readBoolean(data);
            final var selfSigned = readBoolean(data);
            final var nonce = readString(data);
            readZigZag(data);
            // Trailing bytes, a non-positive protocol, a player count outside 0..maxPlayers or a
            // world accepting neither auth mode all reject the advertisement.
            if (data.isReadable() || protocol <= 0 || players < 0 || maxPlayers <= 0
                || players > maxPlayers || !online && !selfSigned
            ) {
                return null;
            }
            // A blank level name falls back to the motd, and an empty nonce is stored as null.
            return new BedrockLanWorld(
                BedrockLanWorld.Transport.NETHERNET,
                responder,
                networkId,
                levelName.isBlank() ? motd : levelName,
                version,
                protocol,
                players,
                maxPlayers,
                online,
                selfSigned,
                nonce.isEmpty() ? null : nonce
            );
        } catch (final RuntimeException ignored) {
            return null;
        } finally {
            data.release();
        }
    }

    /**
     * A RakNet reply is id 0x1c, eight skipped bytes, a big-endian network id, the request's
     * magic, an unsigned short text length and then the text.
     */
    static @Nullable BedrockLanWorld readRakNetResponse(
        final byte[] packet,
        final int length,
        final InetSocketAddress responder
    ) {
        final var data = Unpooled.wrappedBuffer(packet, 0, length);
        try {
            if (length < 37 || data.readUnsignedByte() != 0x1c) return null;
            data.skipBytes(8);
            final var networkId = data.readLong();
            for (final var byteOfMagic : RAKNET_MAGIC) {
                if (data.readByte() != byteOfMagic) return null;
            }
            final var textLength = data.readUnsignedShort();
            if (textLength < 5 || textLength > 1024 || data.readableBytes() != textLength) return null;
            // The limit of -1 keeps trailing empty fields. For example, "MCPE;Home;7;v;2;8" gives
            // name Home, protocol 7, version v, 2 players and a maximum of 8. Non-numeric counts
            // throw NumberFormatException, which becomes null.
            final var fields = data.readCharSequence(textLength, StandardCharsets.UTF_8).toString().split(";", -1);
            if (fields.length < 6 || !fields[0].equals("MCPE")) return null;
            final var protocol = Integer.parseInt(fields[2]);
            final var players = Integer.parseInt(fields[4]);
            final var maxPlayers = Integer.parseInt(fields[5]);
            if (protocol <= 0 || players < 0 || maxPlayers <= 0 || players > maxPlayers) return null;
            // RakNet replies carry no auth flags or nonce, so both flags are false and the nonce
            // is null.
            return new BedrockLanWorld(
                BedrockLanWorld.Transport.RAKNET,
                responder,
                networkId,
                fields[1],
                fields[3],
                protocol,
                players,
                maxPlayers,
                false,
                false,
                null
            );
        } catch (final RuntimeException ignored) {
            return null;
        } finally {
            data.release();
        }
    }

    /**
     * Any byte other than 0 or 1 throws, and the caller turns that into a rejected reply.
     */
    private static boolean readBoolean(final ByteBuf data) {
        final var value = data.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("Invalid LAN boolean");
        return value == 1;
    }

    /**
     * Undoes zigzag encoding: 0→0, 1→-1, 2→1, 3→-2.
     */
    private static int readZigZag(final ByteBuf data) {
        final var value = readVarInt(data);
        return value >>> 1 ^ -(value & 1);
    }

    /**
     * Reads a little-endian base-128 varint of at most five bytes; the fifth byte may set only its
     * low four bits. For example, 0xAC 0x02 gives 44 + (2 << 7) = 300.
     */
    private static int readVarInt(final ByteBuf data) {
        var result = 0;
        var shift = 0;
        while (shift < 35) {
            final var value = data.readUnsignedByte();
            if (shift == 28 && (value & 0xf0) != 0) throw new IllegalArgumentException("LAN varint overflow");
            result |= (value & 0x7f) << shift;
            if ((value & 0x80) == 0) return result;
            shift += 7;
        }
        throw new IllegalArgumentException("LAN varint too long");
    }

    private static String readString(final ByteBuf data) {
        final var length = readVarInt(data);
        // Values of 2^31 or more decode as negative and are rejected here, along with lengths over
        // 256 or longer than the remaining data.
        if (length < 0 || length > 256 || length > data.readableBytes()) {
            throw new IllegalArgumentException("Invalid LAN string length");
        }
        return data.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }
}
