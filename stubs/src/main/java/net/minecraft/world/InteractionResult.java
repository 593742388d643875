/*
 * Stand-in for Minecraft's InteractionResult (plain stand-in of the host, see README): how an interaction went.
 */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, PASS
}
