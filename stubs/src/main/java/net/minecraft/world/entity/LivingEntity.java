/*
 * Stand-in for Minecraft's LivingEntity (plain stand-in of the host, see README): an entity with equipment.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public LivingEntity(final Level level, final UUID uuid, final float width, final float height, final float eyeHeight) {
        super(level, uuid, width, height, eyeHeight);
    }

    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        equipment.put(slot, stack);
    }
}
