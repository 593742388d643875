/*
 * Stand-in for Minecraft's Sound (plain stand-in of the host, see README): one sound file of a sound event, as a
 * sounds.json lists it.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public class Sound {
    private final Identifier location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final boolean stream;
    private final int attenuationDistance;

    public Sound(final Identifier location, final float volume, final float pitch, final int weight, final boolean stream,
                 final int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    public Identifier getLocation() {
        return location;
    }

    /// The sound's file in the resources: sounds/<path>.ogg in its namespace.
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    /**
     * This is a fixed value here; Minecraft's Sound samples its volume and pitch each time it is
     * read.
     */
    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public int getWeight() {
        return weight;
    }

    public boolean shouldStream() {
        return stream;
    }

    /// How far the sound carries when played at the volume: louder than 1 carries proportionally further.
    public float getAttenuationDistance(final float volume) {
        return Math.max(volume, 1.0F) * attenuationDistance;
    }
}
