/*
 * Stand-in for Minecraft's PackLocationInfo (plain stand-in of the host, see README).
 */
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, PackSource source) {
}
