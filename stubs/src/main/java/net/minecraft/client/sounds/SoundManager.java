/*
 * Stand-in for Minecraft's SoundManager (plain stand-in of the host, see README): a mixin target; the host plays
 * nothing.
 */
package net.minecraft.client.sounds;

public class SoundManager {
}
