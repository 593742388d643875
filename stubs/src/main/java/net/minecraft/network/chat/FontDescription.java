/*
 * Stand-in for Minecraft's FontDescription (plain stand-in of the host, see README): which font text is drawn with, a
 * font resource by its id.
 */
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.parse("minecraft:default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
