/*
 * Stand-in for Minecraft's Item (plain stand-in of the host, see README): an item type, known by its key in the item
 * registry; a plain item is not used over time (no use animation, no use duration).
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class Item {
    public ItemUseAnimation getUseAnimation(final ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    /// How many ticks the entity may use the stack for (0: it cannot be used over time).
    public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
        // Always 0 here; Minecraft's item reads the consumable component.
        return 0;
    }


    @Override
    public String toString() {
        final Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "unregistered item" : key.getPath();
    }
}
