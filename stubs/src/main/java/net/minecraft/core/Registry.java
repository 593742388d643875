/*
 * Stand-in for Minecraft's Registry (plain stand-in of the host, see README): the entries of one registry by key.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public Registry(final ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Holder.Reference<T> register(final ResourceKey<T> entry, final T value) {
        final Holder.Reference<T> reference = new Holder.Reference<>(entry, value);
        entries.put(entry, reference);
        return reference;
    }

    public Holder.Reference<T> getOrThrow(final ResourceKey<T> entry) {
        final Holder.Reference<T> reference = entries.get(entry);
        if (reference == null) {
            throw new IllegalStateException("Missing key in " + key.location() + ": " + entry.location());
        }
        return reference;
    }
}
