/*
 * Stand-in for Minecraft's RenderSectionRegion (plain stand-in of the host, see README): a mixin target; the host
 * meshes no chunk sections.
 */
package net.minecraft.client.renderer.chunk;

public class RenderSectionRegion {
}
