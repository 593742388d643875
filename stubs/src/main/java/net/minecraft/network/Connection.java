/*
 * Stand-in for Minecraft's Connection (plain stand-in of the host, see README): the link to the server (the address
 * the player gave and the socket address it was opened to; the host opens no socket); it keeps what the client sent,
 * payloads and game packets apart.
 */
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class Connection {
    private final String address;
    private final SocketAddress remoteAddress;
    private final List<CustomPacketPayload> sent = new ArrayList<>();
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private boolean connected = true;

    public Connection(final String address, final SocketAddress remoteAddress) {
        this.address = address;
        this.remoteAddress = remoteAddress;
    }

    public String address() {
        return address;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void send(final CustomPacketPayload payload) {
        sent.add(payload);
    }

    /**
     * Only recorded here; Minecraft's Connection writes the packet to its channel.
     */
    public void send(final Packet<?> packet) {
        sentPackets.add(packet);
    }

    public List<CustomPacketPayload> sent() {
        return sent;
    }

    public List<Packet<?>> sentPackets() {
        return sentPackets;
    }
}
