/*
 * Stand-in for ViaVersion's UserConnection (small working replacement, see README): the per-connection storage of
 * the protocol translator, and the packets sent through it to the server, in order.
 */
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserConnection {
    private final Map<Class<?>, StorableObject> storedObjects = new HashMap<>();
    private final List<PacketWrapper> sentToServer = new ArrayList<>();

    public <T extends StorableObject> T get(final Class<T> objectClass) {
        return objectClass.cast(storedObjects.get(objectClass));
    }

    public boolean has(final Class<? extends StorableObject> objectClass) {
        return storedObjects.containsKey(objectClass);
    }

    public void put(final StorableObject object) {
        storedObjects.put(object.getClass(), object);
    }

    /// Called by PacketWrapper.sendToServer.
    public void sendToServer(final PacketWrapper packet) {
        sentToServer.add(packet);
    }

    public List<PacketWrapper> sentToServer() {
        return List.copyOf(sentToServer);
    }
}
