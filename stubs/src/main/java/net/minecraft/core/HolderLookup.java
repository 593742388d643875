/*
 * Stand-in for Minecraft's HolderLookup (plain stand-in of the host, see README): only the provider of registries,
 * which the host's RegistryAccess is.
 */
package net.minecraft.core;

/**
 * Provider declares no lookups here, unlike Minecraft's, which looks registries up by key.
 */
public interface HolderLookup<T> {

    /// What gives access to registries.
    interface Provider {
    }
}
