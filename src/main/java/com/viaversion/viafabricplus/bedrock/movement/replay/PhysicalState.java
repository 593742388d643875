package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/// A snapshot of an actor's physical components, keyed by enum constants. Late components are
/// ordered after regular ones. Components without a reconciler are restored but never reported
/// as changes.
public final class PhysicalState {
    /**
     * changesSince compares this by identity, not equals.
     */
    private final Object owner;
    private final Map<Enum<?>, Value<?>> values;

    private PhysicalState(final Object owner, final Map<Enum<?>, Value<?>> values) {
        this.owner = owner;
        // The copy is unmodifiable and keeps the builder's order, with regular components before
        // late ones.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /// Creates a builder for one actor snapshot.
    ///
    /// @param owner actor whose snapshots may be compared with each other
    public static Builder builder(final Object owner) {
        return new Builder(owner);
    }

    /// Restores every captured component.
    public void restore() {
        // Map order means every late setter runs after all regular setters.
        values.values().forEach(Value::restore);
    }

    /// Produces the reconciliations between two snapshots of the same owner and component layout.
    ///
    /// @param previous snapshot observed before this one
    public Changes changesSince(final PhysicalState previous) {
        // Both snapshots need the same owner instance and exactly the same keys. Key order is not
        // compared.
        if (owner != previous.owner || !values.keySet().equals(previous.values.keySet())) {
            throw new IllegalArgumentException(
                    "Physical states belong to different actors or component layouts"
            );
        }
        final List<Runnable> changes = new ArrayList<>();
        values.forEach((key, value) -> {
            // get(key) is never null here because the key sets matched. Components without a
            // reconciler, or equal under their comparator, add no change.
            if (value.reconcile != null && !value.sameValue(previous.values.get(key))) {
                // The action copies both values on every run. It can therefore be applied on each
                // replay without the reconciler mutating either snapshot.
                changes.add(value.changeFrom(previous.values.get(key)));
            }
        });
        return new Changes(changes);
    }

    public static final class Changes {
        private final List<Runnable> values;

        private Changes(final List<Runnable> values) {
            // Immutable, so apply runs the same actions however often it is called.
            this.values = List.copyOf(values);
        }

        public void apply() {
            values.forEach(Runnable::run);
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }
    }

    public static final class Builder {
        private final Object owner;
        private final Map<Enum<?>, Value<?>> values = new LinkedHashMap<>();
        private final Map<Enum<?>, Value<?>> lateValues = new LinkedHashMap<>();

        private Builder(final Object owner) {
            // A null owner is rejected here rather than at build.
            this.owner = Objects.requireNonNull(owner);
        }

        /// Captures one component that is restored but never reconciled.
        ///
        /// @param key owned component identifier
        /// @param value captured value
        /// @param setter restorer reinstalling the captured value
        public <T> Builder snapshot(final Enum<?> key, final T value, final Consumer<T> setter) {
            // A null reconciler keeps the component out of changesSince, while restore still
            // reinstalls it.
            return capture(key, value, setter, UnaryOperator.identity(), Objects::equals, null);
        }

        /// Captures one value compared by its equals contract and reconciled through its setter.
        ///
        /// @param key owned component identifier
        /// @param value captured value
        /// @param setter action receiving the retained value
        public <T> Builder capture(final Enum<?> key, final T value, final Consumer<T> setter) {
            return capture(key, value, setter, UnaryOperator.identity(), Objects::equals);
        }

        /// Captures one component with a copier and comparator, reconciled through its setter.
        ///
        /// @param key owned component identifier
        /// @param value mutable or immutable captured value
        /// @param setter action receiving a copy of the retained value
        /// @param copy converter applied on capture and restoration
        /// @param equality comparator deciding whether reconciliation is needed
        public <T> Builder capture(
                final Enum<?> key,
                final T value,
                final Consumer<T> setter,
                final UnaryOperator<T> copy,
                final BiPredicate<T, T> equality
        ) {
            // The default reconciler ignores the older value and installs the newer copy.
            return capture(key, value, setter, copy, equality, (previous, next) -> setter.accept(next));
        }

        /// Captures one component with an explicit reconciler.
        ///
        /// @param key owned component identifier
        /// @param value mutable or immutable captured value
        /// @param setter restorer receiving a copy of the retained value
        /// @param copy converter applied on capture, restoration, and reconciliation
        /// @param equality comparator deciding whether reconciliation is needed
        /// @param reconcile change from its first copied value to its second copied value, or `null` for none
        public <T> Builder capture(
                final Enum<?> key,
                final T value,
                final Consumer<T> setter,
                final UnaryOperator<T> copy,
                final BiPredicate<T, T> equality,
                final BiConsumer<T, T> reconcile
        ) {
            return add(key, value, setter, copy, equality, reconcile, false);
        }

        /// Captures a late component compared by its equals contract and reconciled through its setter.
        ///
        /// @param key owned component identifier
        /// @param value captured value
        /// @param setter restorer reinstalling the captured value
        public <T> Builder captureLate(final Enum<?> key, final T value, final Consumer<T> setter) {
            return captureLate(key, value, setter, (previous, next) -> setter.accept(next));
        }

        /// Captures a late component compared by its equals contract with an explicit reconciler.
        ///
        /// @param key owned component identifier
        /// @param value captured value
        /// @param setter restorer reinstalling the captured value
        /// @param reconcile change from its first accepted value to its second accepted value
        public <T> Builder captureLate(
                final Enum<?> key,
                final T value,
                final Consumer<T> setter,
                final BiConsumer<T, T> reconcile
        ) {
            return add(key, value, setter, UnaryOperator.identity(), Objects::equals, reconcile, true);
        }

        /// Captures a late component that is restored but never reconciled.
        ///
        /// @param key owned component identifier
        /// @param value captured value
        /// @param setter restorer reinstalling the captured value
        public <T> Builder snapshotLate(final Enum<?> key, final T value, final Consumer<T> setter) {
            return add(key, value, setter, UnaryOperator.identity(), Objects::equals, null, true);
        }

        private <T> Builder add(
                final Enum<?> key,
                final T value,
                final Consumer<T> setter,
                final UnaryOperator<T> copy,
                final BiPredicate<T, T> equality,
                final BiConsumer<T, T> reconcile,
                final boolean late
        ) {
            // A key may appear once across regular and late components together. The value is
            // copied on capture, so later mutation of the live object leaves the snapshot
            // unchanged.
            if (values.containsKey(key) || lateValues.containsKey(key)) {
                throw new IllegalArgumentException("Duplicate physical component: " + key);
            }
            (late ? lateValues : values).put(
                    key,
                    new Value<>(copy.apply(value), setter, copy, equality, reconcile)
            );
            return this;
        }

        public PhysicalState build() {
            // Regular components come first, then late ones, each in insertion order. Every build
            // copies, so the builder can build again.
            final Map<Enum<?>, Value<?>> ordered = new LinkedHashMap<>(values);
            ordered.putAll(lateValues);
            return new PhysicalState(owner, ordered);
        }
    }

    /// @param value retained copy of the captured value
    /// @param setter restorer receiving a fresh copy of the retained value
    /// @param copy converter applied on capture, restoration, and reconciliation
    /// @param equality comparator deciding whether reconciliation is needed
    /// @param reconcile change from an older value to a newer one, or `null` for none
    private record Value<T>(
            T value,
            Consumer<T> setter,
            UnaryOperator<T> copy,
            BiPredicate<T, T> equality,
            BiConsumer<T, T> reconcile
    ) {
        @SuppressWarnings("unchecked")
        private void restore() {
            // The setter gets a fresh copy, so the actor may mutate it without altering the
            // snapshot, and restore can repeat.
            setter.accept(copy.apply(value));
        }

        /// Creates an action reconciling from the previous value to this one.
        ///
        /// @param previous earlier value of the same component
        @SuppressWarnings("unchecked")
        private Runnable changeFrom(final Value<?> previous) {
            return () -> reconcile.accept(
                    copy.apply((T) previous.value),
                    copy.apply(value)
            );
        }

        /// @param other value of the same component in another snapshot
        @SuppressWarnings("unchecked")
        private boolean sameValue(final Value<?> other) {
            // value is the newer snapshot's and other the older's. The cast is unchecked, so a key
            // must carry the same value type in every snapshot of one owner, or the comparator may
            // throw ClassCastException.
            return equality.test(value, (T) other.value);
        }
    }
}
