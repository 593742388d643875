/*
 * Stand-in for Minecraft's WalkAnimationState (plain stand-in of the host, see README): a mixin target; the host
 * animates nothing.
 */
package net.minecraft.world.entity;

public class WalkAnimationState {
}
