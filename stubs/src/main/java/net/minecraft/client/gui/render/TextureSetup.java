/*
 * Stand-in for Minecraft's TextureSetup (plain stand-in of the host, see README): the texture a GUI draw samples, by
 * its id (the host uploads no textures).
 */
package net.minecraft.client.gui.render;

import net.minecraft.resources.Identifier;

public record TextureSetup(Identifier texture) {
}
