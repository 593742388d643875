/*
 * Stand-in for Minecraft's SoundInstance (plain stand-in of the host, see README): a request to play a sound event;
 * resolving it against the sound manager picks one of the event's sounds.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;

public interface SoundInstance {
    /// The event's sounds (null when the event is unknown); picks the sound this instance plays.
    WeighedSoundEvents getOrResolve(SoundManager manager);

    Sound getSound();

    float getVolume();

    float getPitch();

    enum Attenuation {
        NONE, LINEAR
    }
}
