/*
 * Stand-in for Minecraft's Enchantments (plain stand-in of the host, see README): the keys of the enchantments used.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = key("depth_strider");
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = key("swift_sneak");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(final String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(name));
    }

    public static void bootstrap(final Registry<Enchantment> registry) {
        // Empty definitions; Minecraft registers each with its costs and effects through a
        // bootstrap context.
        registry.register(DEPTH_STRIDER, new Enchantment());
        registry.register(SWIFT_SNEAK, new Enchantment());
    }
}
