/*
 * Stand-in for Minecraft's SimpleSoundInstance (plain stand-in of the host, see README): a sound event played once
 * (or looped) at a place; its volume and pitch are its own times those of the sound picked.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final RandomSource random;
    private final boolean looping;
    private final int delay;
    private final Attenuation attenuation;
    private final Vec3 position;
    private final boolean relative;
    private Sound sound;

    public SimpleSoundInstance(final Identifier location, final SoundSource source, final float volume, final float pitch,
                               final RandomSource random, final boolean looping, final int delay,
                               final Attenuation attenuation, final double x, final double y, final double z,
                               final boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.random = random;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.position = new Vec3(x, y, z);
        this.relative = relative;
    }

    @Override
    public WeighedSoundEvents getOrResolve(final SoundManager manager) {
        final WeighedSoundEvents events = manager.getSoundEvent(location);
        sound = events == null ? SoundManager.EMPTY_SOUND : events.getSound(random);
        return events;
    }

    @Override
    public Sound getSound() {
        return sound;
    }

    @Override
    public float getVolume() {
        // Before getOrResolve runs, this stub gives the instance's own volume and pitch, unlike
        // Minecraft, which needs the resolved sound and samples that sound's volume and pitch with
        // the random source.
        return volume * (sound == null ? 1.0F : sound.getVolume());
    }

    @Override
    public float getPitch() {
        return pitch * (sound == null ? 1.0F : sound.getPitch());
    }
}
