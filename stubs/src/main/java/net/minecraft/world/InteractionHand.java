/*
 * Stand-in for Minecraft's InteractionHand (plain stand-in of the host, see README).
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
