/*
 * Stand-in for Minecraft's Holder (plain stand-in of the host, see README).
 */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    /// A registry entry: its key and its value.
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
    }
}
