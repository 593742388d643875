/*
 * Stand-in for Minecraft's PotentSulfurBlockEntity (plain stand-in of the host, see README): a mixin target; the host's
 * world holds no block entities.
 */
package net.minecraft.world.level.block.entity;

public class PotentSulfurBlockEntity {
}
