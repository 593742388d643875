/*
 * Stand-in for Minecraft's GpuTextureView (plain stand-in of the host, see README): a view of a GPU texture (its
 * label and size); the host keeps no texels.
 */
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(String label, int width, int height) {
}
