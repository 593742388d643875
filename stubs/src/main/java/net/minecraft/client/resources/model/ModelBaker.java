/*
 * Stand-in for Minecraft's ModelBaker (plain stand-in of the host, see README): what models are baked against: the
 * atlas region of each material.
 */
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.Material;

@FunctionalInterface
public interface ModelBaker {
    Material.Baked sprite(Material material);
}
