package com.viaversion.viafabricplus.bedrock.appearance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

/**
 * Owns one emitter's child keys and weakly referenced particle children.
 *
 * <p>Entries are kept in a list grouped by hash bucket; the bucket count grows
 * once the number of entries reaches it.</p>
 */
final class BedrockParticleChildren<K, T> {
    /** Key-to-entry index plus a bucket-grouped traversal order. */
    private final Map<K, Entry<T>> children = new HashMap<>();
    private final List<Entry<T>> order = new ArrayList<>();
    private final ToLongFunction<K> hash;
    /** Current bucket count, multiplied by 8 below 512 and by 2 after that. */
    private int buckets = 8;

    BedrockParticleChildren(ToLongFunction<K> hash) {
        this.hash = hash;
    }

    /** Returns the child for the key and whether this call created it. */
    Resolution<T> acquire(K key, Predicate<T> registered, Supplier<T> factory) {
        Entry<T> entry = children.get(key);
        if (entry == null) {
            entry = new Entry<>(hash.applyAsLong(key));
            // Grow before inserting so the entry lands in a bucket of the new count; counts run 8,
            // 64, 512, 1024, 2048 and stay powers of two.
            if (children.size() == buckets) grow();
            insert(entry);
            children.put(key, entry);
        }
        // An initialized entry is never rebuilt here; a collected or unregistered child yields
        // null with created false until discard resets the entry.
        if (entry.initialized) {
            T child = entry.child.get();
            if (child != null && registered.test(child)) return new Resolution<>(child, false);
            entry.child.clear();
            return new Resolution<>(null, false);
        }
        T child = factory.get();
        // A null from the factory leaves the entry uninitialized, so the next acquire calls the
        // factory again.
        if (child != null) {
            entry.child = new WeakReference<>(child);
            entry.initialized = true;
        }
        return new Resolution<>(child, child != null);
    }

    void discard(K key, T child) {
        Entry<T> entry = children.get(key);
        // Identity check: a discard for a child that has since been replaced is ignored.
        if (entry != null && entry.child.get() == child) {
            entry.child.clear();
            entry.initialized = false;
        }
    }

    void retire(Predicate<T> registered, Consumer<T> expire) {
        // The finally block resets the children even if expire throws partway through.
        try {
            for (Entry<T> entry : order) {
                T child = entry.child.get();
                if (child != null && registered.test(child)) expire.accept(child);
            }
        } finally {
            children.clear();
            order.clear();
            buckets = 8;
        }
    }

    private void grow() {
        buckets *= buckets < 512 ? 8 : 2;
        // Snapshot first because insert mutates order while re-bucketing.
        List<Entry<T>> previous = List.copyOf(order);
        order.clear();
        previous.forEach(this::insert);
    }

    private void insert(Entry<T> entry) {
        // Masking requires a power-of-two count; with 8 buckets a hash of 29 maps to bucket 5.
        long bucket = entry.hash & buckets - 1;
        int index = 0;
        while (index < order.size() && (order.get(index).hash & buckets - 1) != bucket) index++;
        order.add(index, entry);
    }

    record Resolution<T>(T child, boolean created) {}

    private static final class Entry<T> {
        private final long hash;
        private WeakReference<T> child = new WeakReference<>(null);
        private boolean initialized;

        private Entry(long hash) {
            this.hash = hash;
        }
    }
}
