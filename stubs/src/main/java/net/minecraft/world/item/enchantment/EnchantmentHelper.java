/*
 * Stand-in for Minecraft's EnchantmentHelper (plain stand-in of the host, see README).
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {

    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(final Holder<Enchantment> enchantment, final ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }
}
