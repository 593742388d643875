package com.viaversion.viafabricplus.bedrock.render;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;

/// Keeps what was loaded for each equipment slot of one actor while the slot keeps showing the same item.
///
/// An entry starts when a slot's item identity changes and remembers the actor age of that moment, so animations of
/// the equipped item run from the time it was put on. A slot whose load failed keeps the failure until its item
/// changes, so an unusable item is not loaded again every frame.
final class BedrockEquipmentCache<V> {
    /**
     * One entry per equipment slot.
     */
    private final Map<EquipmentSlot, Entry<V>> entries = new EnumMap<>(EquipmentSlot.class);

    /// The entry of the slot for the item now in it, loading it when the item changed; null for a slot without a
    /// supported item or whose item could not be loaded.
    Entry<V> update(
        final EquipmentSlot slot,
        final BedrockPlayerAttachables.ItemIdentity identity,
        final float ageInTicks,
        final Supplier<V> loader
    ) {
        // An emptied slot drops its entry, so putting the same item back restarts its animation
        // age.
        if (identity == null) {
            entries.remove(slot);
            return null;
        }
        Entry<V> entry = entries.get(slot);
        // The loader runs only when the item identity differs. A null result is stored too, so a
        // failed item is not loaded again until the identity changes.
        if (entry == null || !entry.identity.equals(identity)) {
            entry = new Entry<>(identity, loader.get(), ageInTicks);
            entries.put(slot, entry);
        }
        // A failed entry stays cached but is reported as null.
        return entry.value == null ? null : entry;
    }

    static final class Entry<V> {
        private final BedrockPlayerAttachables.ItemIdentity identity;
        private final V value;
        private final float startAge;

        private Entry(final BedrockPlayerAttachables.ItemIdentity identity, final V value, final float startAge) {
            this.identity = identity;
            this.value = value;
            this.startAge = startAge;
        }

        V value() {
            return value;
        }

        /// Seconds since the item was put on, at the actor age given (20 ticks a second, never negative).
        float elapsed(final float ageInTicks) {
            // E.g. put on at age 100 and asked at age 130 gives 1.5 seconds. An age earlier than
            // the start gives 0.
            return Math.max(0.0F, (ageInTicks - startAge) / 20.0F);
        }
    }
}
