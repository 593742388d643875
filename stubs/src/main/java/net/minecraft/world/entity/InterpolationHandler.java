/*
 * Stand-in for Minecraft's InterpolationHandler (plain stand-in of the host, see README): a mixin target; the host
 * interpolates nothing.
 */
package net.minecraft.world.entity;

public class InterpolationHandler {
}
