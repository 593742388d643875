/*
 * Stand-in for Minecraft's FogType (plain stand-in of the host, see README): what the camera is in, for fog: lava,
 * water, powder snow, or nothing special.
 */
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
