/*
 * Stand-in for Minecraft's KeyboardInput (plain stand-in of the host, see README): the input the keyboard gives the
 * local player.
 */
package net.minecraft.client.player;

/**
 * This reads no keys, unlike Minecraft's, which fills keyPresses each tick.
 */
public class KeyboardInput extends ClientInput {
}
