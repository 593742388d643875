/*
 * Stand-in for Minecraft's DataComponents (plain stand-in of the host, see README): the item components used.
 */
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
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
    /// The id of the item model an item is drawn with.
    public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>(Identifier.parse("item_model"));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>(
            Identifier.parse("custom_model_data"));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>(
            Identifier.parse("charged_projectiles"));
    /// The patterns on a banner or shield, as their pattern ids.
    public static final DataComponentType<List<Identifier>> BANNER_PATTERNS = new DataComponentType<>(Identifier.parse("banner_patterns"));
    /**
     * BANNER_PATTERNS above holds a plain list of pattern ids, unlike Minecraft's component, which
     * holds BannerPatternLayers, each layer a pattern and a dye colour.
     */
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>(Identifier.parse("bundle_contents"));

    private DataComponents() {
    }
}
