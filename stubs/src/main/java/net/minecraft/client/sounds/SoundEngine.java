/*
 * Stand-in for Minecraft's SoundEngine (plain stand-in of the host, see README): a mixin target; the host plays nothing.
 */
package net.minecraft.client.sounds;

public class SoundEngine {

    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }
}
