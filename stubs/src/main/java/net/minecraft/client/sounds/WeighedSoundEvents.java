/*
 * Stand-in for Minecraft's WeighedSoundEvents (plain stand-in of the host, see README): the sounds of one sound event,
 * picked by weight, and its subtitle.
 */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final Identifier location;
    private final String subtitle;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(final Identifier location, final String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public Identifier getLocation() {
        return location;
    }

    public void addSound(final Sound sound) {
        sounds.add(sound);
    }

    /// A sound picked with a chance of its weight over the total; the empty sound when there is none.
    public Sound getSound(final RandomSource random) {
        int total = 0;
        for (final Sound sound : sounds) {
            total += sound.getWeight();
        }
        if (total <= 0) {
            return SoundManager.EMPTY_SOUND;
        }
        int pick = random.nextInt(total);
        for (final Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) {
                return sound;
            }
        }
        throw new IllegalStateException("Weights changed while picking");
    }

    List<Sound> sounds() {
        return List.copyOf(sounds);
    }

    String subtitleKey() {
        return subtitle;
    }

    public Component getSubtitle() {
        return subtitle == null ? null : Component.translatable(subtitle);
    }
}
