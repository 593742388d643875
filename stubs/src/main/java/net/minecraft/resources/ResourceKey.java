/*
 * Stand-in for Minecraft's ResourceKey (plain stand-in of the host, see README): the id of a registry entry, with the
 * id of the registry it belongs to.
 */
package net.minecraft.resources;

import net.minecraft.core.Registry;

public record ResourceKey<T>(Identifier registry, Identifier location) {
    /// The id of the value in its registry.
    public Identifier identifier() {
        return location;
    }

    private static final Identifier ROOT = Identifier.parse("root");

    public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registry, final Identifier location) {
        return new ResourceKey<>(registry.location(), location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(final Identifier location) {
        return new ResourceKey<>(ROOT, location);
    }
}
