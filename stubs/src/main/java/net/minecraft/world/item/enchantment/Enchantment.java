/*
 * Stand-in for Minecraft's Enchantment (plain stand-in of the host, see README): an enchantment's definition; the host
 * keeps none of its effects, only its identity.
 */
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
