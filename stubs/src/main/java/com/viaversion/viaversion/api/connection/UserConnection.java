/*
 * Stand-in for ViaVersion's UserConnection (small working replacement, see README): the per-connection storage of
 * the protocol translator.
 */
package com.viaversion.viaversion.api.connection;

import java.util.HashMap;
import java.util.Map;

public class UserConnection {
    private final Map<Class<?>, StorableObject> storedObjects = new HashMap<>();

    public <T extends StorableObject> T get(final Class<T> objectClass) {
        return objectClass.cast(storedObjects.get(objectClass));
    }

    public boolean has(final Class<? extends StorableObject> objectClass) {
        return storedObjects.containsKey(objectClass);
    }

    public void put(final StorableObject object) {
        storedObjects.put(object.getClass(), object);
    }
}
