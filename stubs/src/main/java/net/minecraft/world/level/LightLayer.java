/*
 * Stand-in for Minecraft's LightLayer (plain stand-in of the host, see README): the two kinds of light a position has.
 */
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
