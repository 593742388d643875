/*
 * Stand-in for Minecraft's Registry (plain stand-in of the host, see README): the entries of one registry by key,
 * numbered in the order they were registered; a key is registered once.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> entries = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> keys = new HashMap<>();
    private final Map<T, Integer> ids = new HashMap<>();
    private final List<T> byId = new ArrayList<>();

    public Registry(final ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /// Registers the value under the key in the registry and hands the value back.
    public static <V, T extends V> T register(final Registry<V> registry, final ResourceKey<V> key, final T value) {
        registry.register(key, value);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Holder.Reference<T> register(final ResourceKey<T> entry, final T value) {
        // Only a repeated key is refused here, unlike Minecraft's registry, which also refuses a
        // repeated value and any entry once frozen.
        if (entries.containsKey(entry)) {
            throw new IllegalStateException("Adding duplicate key " + entry.location() + " to registry " + key.location());
        }
        final Holder.Reference<T> reference = new Holder.Reference<>(entry, value);
        entries.put(entry, reference);
        keys.put(value, entry);
        ids.put(value, byId.size());
        byId.add(value);
        return reference;
    }

    public Holder.Reference<T> getOrThrow(final ResourceKey<T> entry) {
        final Holder.Reference<T> reference = entries.get(entry);
        if (reference == null) {
            throw new IllegalStateException("Missing key in " + key.location() + ": " + entry.location());
        }
        return reference;
    }

    /// The id the value was registered under, or null when it is not in this registry.
    public Identifier getKey(final T value) {
        final ResourceKey<T> entry = keys.get(value);
        return entry == null ? null : entry.location();
    }

    /// The value's number (registration order), or -1 when it is not in this registry.
    public int getId(final T value) {
        return ids.getOrDefault(value, -1);
    }

    /// The value with the number, or null.
    public T byId(final int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }
}
