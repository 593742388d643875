/*
 * Stand-in for Minecraft's BundleContents (plain stand-in of the host, see README): the stacks a bundle holds.
 */
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
}
