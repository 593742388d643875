/*
 * Stand-in for Minecraft's SoundInstance (plain stand-in of the host, see README): a sound to play.
 */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
