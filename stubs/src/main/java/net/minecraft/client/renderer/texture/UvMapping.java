/*
 * Stand-in for Minecraft's UvMapping (plain stand-in of the host, see README): the region of a texture a model's
 * texture coordinates are mapped into.
 */
package net.minecraft.client.renderer.texture;

public record UvMapping(float u0, float u1, float v0, float v1) {
}
