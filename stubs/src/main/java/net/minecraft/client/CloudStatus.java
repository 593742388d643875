/*
 * Stand-in for Minecraft's CloudStatus (plain stand-in of the host, see README): the clouds option.
 */
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
