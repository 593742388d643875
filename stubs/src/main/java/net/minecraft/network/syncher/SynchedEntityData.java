/*
 * Stand-in for Minecraft's SynchedEntityData (plain stand-in of the host, see README): an entity's synced values,
 * one per accessor the entity defined.
 */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public static <T> EntityDataAccessor<T> defineId() {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement());
    }

    public <T> void define(final EntityDataAccessor<T> accessor, final T value) {
        if (values.putIfAbsent(accessor, value) != null) {
            throw new IllegalArgumentException("Duplicate entity data " + accessor.id());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        }
        return (T) values.get(accessor);
    }

    public <T> void set(final EntityDataAccessor<T> accessor, final T value) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        }
        values.put(accessor, value);
    }
}
