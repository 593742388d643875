/*
 * Stand-in for Minecraft's DataComponents (plain stand-in of the host, see README): the item components used.
 */
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>(Identifier.parse("enchantments"));
    public static final DataComponentType<UseEffects> USE_EFFECTS = new DataComponentType<>(Identifier.parse("use_effects"));
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>(Identifier.parse("custom_data"));
    /// How much wear an item can take; an item with more than 0 can be damaged.
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>(Identifier.parse("max_damage"));
    /// The wear an item has taken.
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>(Identifier.parse("damage"));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>(Identifier.parse("bundle_contents"));

    private DataComponents() {
    }
}
