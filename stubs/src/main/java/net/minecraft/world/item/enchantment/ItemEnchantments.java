/*
 * Stand-in for Minecraft's ItemEnchantments (plain stand-in of the host, see README): an item's enchantment levels.
 */
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.core.Holder;

public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public ItemEnchantments {
        levels = Map.copyOf(levels);
    }

    public int getLevel(final Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }
}
