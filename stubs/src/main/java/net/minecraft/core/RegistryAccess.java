/*
 * Stand-in for Minecraft's RegistryAccess (plain stand-in of the host, see README): the registries a level knows.
 * The host's levels and connections hold the enchantment registry and the built-in item, creative tab and particle
 * type registries.
 */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /// The registries of the host's levels.
    public static RegistryAccess vanilla() {
        final RegistryAccess access = new RegistryAccess();
        final Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments);
        access.add(enchantments);
        access.add(BuiltInRegistries.ITEM);
        access.add(BuiltInRegistries.CREATIVE_MODE_TAB);
        access.add(BuiltInRegistries.PARTICLE_TYPE);
        return access;
    }

    public void add(final Registry<?> registry) {
        registries.put(registry.key(), registry);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(final ResourceKey<? extends Registry<T>> key) {
        final Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key.location());
        }
        return (Registry<T>) registry;
    }
}
