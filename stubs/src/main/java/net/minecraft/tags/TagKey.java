/*
 * Stand-in for Minecraft's TagKey (plain stand-in of the host, see README).
 */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
