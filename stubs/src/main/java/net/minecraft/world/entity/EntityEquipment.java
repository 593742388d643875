/*
 * Stand-in for Minecraft's EntityEquipment (plain stand-in of the host, see README): the item in each slot.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ItemStack get(final EquipmentSlot slot) {
        return items.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack set(final EquipmentSlot slot, final ItemStack stack) {
        final ItemStack previous = items.put(slot, stack);
        return previous == null ? ItemStack.EMPTY : previous;
    }
}
