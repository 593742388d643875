/*
 * Stand-in for Minecraft's DataComponents (plain stand-in of the host, see README): the item components used.
 */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>(Identifier.parse("enchantments"));
    public static final DataComponentType<UseEffects> USE_EFFECTS = new DataComponentType<>(Identifier.parse("use_effects"));

    private DataComponents() {
    }
}
