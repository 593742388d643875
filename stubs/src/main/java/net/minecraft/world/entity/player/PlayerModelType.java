/*
 * Stand-in for Minecraft's PlayerModelType (plain stand-in of the host, see README): the player model a skin is made
 * for: wide (4-pixel) or slim (3-pixel) arms.
 */
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
