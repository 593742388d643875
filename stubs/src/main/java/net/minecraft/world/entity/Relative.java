/*
 * Stand-in for Minecraft's Relative (plain stand-in of the host, see README): which parts of a teleport are relative.
 */
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA
}
