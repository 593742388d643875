/*
 * Bounded least-recently-used cache of resolved render values per owner. A cached value is reused
 * only while the snapshot, the generation and the nether-lighting flag all match.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class BedrockRenderSnapshotCache<K, S, V> {
    private final Map<K, Entry<S, V>> entries;

    BedrockRenderSnapshotCache(final int maximumEntries) {
        if (maximumEntries <= 0) {
            throw new IllegalArgumentException("Invalid render cache capacity");
        }
        // Access order is on, so get counts as a use. Example with a maximum of 2: put A, put B,
        // get A, put C evicts B.
        this.entries = new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<K, BedrockRenderSnapshotCache.Entry<S, V>> eldest) {
                return size() > maximumEntries;
            }
        };
    }

    V resolve(final K owner, final S snapshot, final Object generation, final boolean netherLighting, final Supplier<V> resolver) {
        final Entry<S, V> cached = this.entries.get(owner);
        // Snapshot and generation are compared by identity, so an equal but newly created object
        // still triggers a recompute.
        if (cached != null
                && cached.snapshot == snapshot
                && cached.generation == generation
                && cached.netherLighting == netherLighting) {
            return cached.value;
        }
        // On a miss the resolver runs and its result replaces any earlier entry for this owner.
        final V value = resolver.get();
        this.entries.put(owner, new Entry<>(snapshot, generation, netherLighting, value));
        return value;
    }

    void remove(final K owner) {
        this.entries.remove(owner);
    }

    void clear() {
        this.entries.clear();
    }

    private record Entry<S, V>(S snapshot, Object generation, boolean netherLighting, V value) {
    }
}
