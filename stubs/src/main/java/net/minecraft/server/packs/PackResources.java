/*
 * Stand-in for Minecraft's PackResources (plain stand-in of the host, see README): a pack of files kept in memory.
 */
package net.minecraft.server.packs;

import java.util.Map;

import net.minecraft.resources.Identifier;

public record PackResources(PackLocationInfo location, Map<Identifier, byte[]> files) {
}
