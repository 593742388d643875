/*
 * Snapshots an entity's attribute map so the map can later be rewound or moved forward: each
 * attribute's base value and modifiers, plus which instances are queued for update and for sync.
 * capture reads the live map into immutable copies. restore overwrites the map to match a
 * snapshot. applyChanges compares two snapshots and touches only the base values and modifiers
 * that differ, leaving unchanged modifiers in place. Modifiers are keyed by identifier and
 * remember whether they were permanent, so they are re-added through the same path they came from.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record AttributePhysicsState(
    Map<Holder<Attribute>, Value> values,
    Set<Holder<Attribute>> update,
    Set<Holder<Attribute>> sync
) {

    /**
     * The copies detach the snapshot from the maps and sets passed in, so later changes to those
     * collections do not reach it.
     */
    public AttributePhysicsState {
        values = Map.copyOf(values);
        update = Set.copyOf(update);
        sync = Set.copyOf(sync);
    }

    public static AttributePhysicsState capture(final AttributeMap attributes) {
        final Map<Holder<Attribute>, Value> values = new HashMap<>();
        attributes.attributes.forEach((holder, attribute) -> {
            final Map<Identifier, Modifier> modifiers = new HashMap<>();
            attribute.getModifiers().forEach(modifier -> modifiers.put(
                modifier.id(),
                new Modifier(modifier, attribute.getPermanentModifiers().contains(modifier))
            ));
            values.put(holder, new Value(attribute.getBaseValue(), modifiers));
        });
        return new AttributePhysicsState(
            values,
            attributes.getAttributesToUpdate().stream().map(AttributeInstance::getAttribute).collect(Collectors.toSet()),
            attributes.getAttributesToSync().stream().map(AttributeInstance::getAttribute).collect(Collectors.toSet())
        );
    }

    public void restore(final AttributeMap attributes) {
        // Attributes the snapshot does not contain are dropped from the live map so they do not
        // survive the rewind.
        attributes.attributes.keySet().removeIf(holder -> !values.containsKey(holder));
        values.forEach((holder, value) -> {
            final AttributeInstance attribute = attributes.getInstance(holder);
            // All current modifiers are cleared before the captured ones are re-applied, so none
            // added after the snapshot remain.
            attribute.removeModifiers();
            attribute.setBaseValue(value.base());
            value.modifiers().values().forEach(modifier -> modifier.apply(attribute));
        });
        // The queues are rebuilt from the stored holders because the snapshot keeps holders, not
        // instances, so each instance is looked up again.
        attributes.getAttributesToUpdate().clear();
        this.update.forEach(holder -> attributes.getAttributesToUpdate().add(attributes.getInstance(holder)));
        attributes.getAttributesToSync().clear();
        this.sync.forEach(holder -> attributes.getAttributesToSync().add(attributes.getInstance(holder)));
    }

    public void applyChanges(final AttributePhysicsState previous, final AttributeMap attributes) {
        this.values.forEach((holder, next) -> {
            final Value before = previous.values.get(holder);
            final AttributeInstance attribute = attributes.getInstance(holder);
            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. A
            // holder that is new in this snapshot always gets its base set.
            if (before == null || Double.compare(before.base(), next.base()) != 0) {
                attribute.setBaseValue(next.base());
            }
            if (before != null) {
                // Modifiers that existed before but are gone now are removed by identifier.
                before.modifiers().keySet().stream().filter(id -> !next.modifiers().containsKey(id)).forEach(attribute::removeModifier);
            }
            next.modifiers().forEach((id, modifier) -> {
                // A new or changed modifier is removed first so its identifier is free when the
                // new version is added.
                if (before == null || !modifier.equals(before.modifiers().get(id))) {
                    attribute.removeModifier(id);
                    modifier.apply(attribute);
                }
            });
        });
    }

    public record Value(double base, Map<Identifier, Modifier> modifiers) {

        public Value {
            modifiers = Map.copyOf(modifiers);
        }

    }

    /**
     * Record equality over the modifier and its permanence lets applyChanges skip entries that did
     * not change.
     */
    public record Modifier(AttributeModifier value, boolean permanent) {

        private void apply(final AttributeInstance attribute) {
            if (this.permanent) {
                attribute.addPermanentModifier(this.value);
            } else {
                attribute.addTransientModifier(this.value);
            }
        }

    }

}
