/*
 * Stand-in for Minecraft's BuiltInRegistries (plain stand-in of the host, see README): the item registry, filled with
 * the host's items, the creative tab registry, filled with the host's tabs, and the particle type registry.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>(Registries.PARTICLE_TYPE);

    static {
        Items.bootstrap();
        CreativeModeTabs.bootstrap(CREATIVE_MODE_TAB);
        ParticleTypes.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
