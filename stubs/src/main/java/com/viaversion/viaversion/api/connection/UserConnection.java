/*
 * Stand-in for ViaVersion's UserConnection (small working replacement, see README): the per-connection storage of
 * the protocol translator, its stage, its channel (a netty channel of its own when none is given; closing it ends
 * the connection), and the packets sent through it to the server, in order.
 */
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConnection {
    private final Map<Class<?>, StorableObject> storedObjects = new ConcurrentHashMap<>();
    private final List<PacketWrapper> sentToServer = new ArrayList<>();
    private final ProtocolInfo protocolInfo = new ProtocolInfo();
    private final Channel channel;

    public UserConnection() {
        this(new EmbeddedChannel());
    }

    public UserConnection(final Channel channel) {
        this.channel = channel;
    }

    public <T extends StorableObject> T get(final Class<T> objectClass) {
        return objectClass.cast(storedObjects.get(objectClass));
    }

    public boolean has(final Class<? extends StorableObject> objectClass) {
        return storedObjects.containsKey(objectClass);
    }

    public void put(final StorableObject object) {
        storedObjects.put(object.getClass(), object);
    }

    public ProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public Channel getChannel() {
        return channel;
    }

    /// Called by PacketWrapper.sendToServer.
    public synchronized void sendToServer(final PacketWrapper packet) {
        // This stub only records the packet in order; ViaVersion's connection sends it on toward
        // the server.
        sentToServer.add(packet);
    }

    public synchronized List<PacketWrapper> sentToServer() {
        return List.copyOf(sentToServer);
    }
}
