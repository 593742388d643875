/*
 * Stand-in for Minecraft's AttributeMap (plain stand-in of the host, see README): an entity's attribute instances,
 * made at the attribute's default on first use; changed instances are kept for update (and sync, if syncable).
 */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public class AttributeMap {
    public final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToSync = new HashSet<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();

    public AttributeInstance getInstance(final Holder<Attribute> attribute) {
        // Always makes an instance here; Minecraft gives null for attributes the entity lacks.
        return attributes.computeIfAbsent(attribute, holder -> new AttributeInstance(holder, this::onDirty));
    }

    public double getValue(final Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public Set<AttributeInstance> getAttributesToUpdate() {
        return attributesToUpdate;
    }

    private void onDirty(final AttributeInstance instance) {
        attributesToUpdate.add(instance);
        if (instance.getAttribute().value().isClientSyncable()) {
            attributesToSync.add(instance);
        }
    }
}
