/*
 * Stand-in for Minecraft's MobEffect (plain stand-in of the host, see README): an effect type; the host keeps none of
 * its effects, only its identity.
 */
package net.minecraft.world.effect;

public class MobEffect {
}
