/*
 * Resolves subtitles and playable audio for Bedrock sound playback messages. The server's native
 * sound definitions are tried first. Otherwise the message's Java sound identifier is resolved
 * through the client sound manager, and its file is read into a single-sample Bedrock sound event.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.raphimc.viabedrock.api.model.SoundPlaybackMessage;

final class BedrockServerSounds {
    private BedrockServerSounds() {
    }

    record Caption(String key, String text) {
    }

    /**
     * Returns null when a native definition has an empty subtitle key, or when there is no native
     * definition, no Java fallback, or no Java subtitle. A Java subtitle is already translated, so
     * its text is used as both key and text.
     */
    static Caption caption(final SoundPlaybackMessage.Play play, final String locale) throws IOException {
        final BedrockResourceLibrary resources = BedrockServerResources.library();
        final BedrockSoundEvent nativeSound = resources.soundDefinition(play.sound().name());
        if (nativeSound != null) {
            final String key = nativeSound.subtitle();
            return key.isEmpty() ? null : new Caption(key, resources.translate(key, locale));
        }
        if (play.fallback().isEmpty()) {
            return null;
        }
        final WeighedSoundEvents mapped = Minecraft.getInstance().getSoundManager()
            .getSoundEvent(Identifier.parse(play.fallback()));
        if (mapped == null || mapped.getSubtitle() == null) {
            return null;
        }
        final String text = mapped.getSubtitle().getString();
        return new Caption(text, text);
    }

    /**
     * A library load failure is rethrown only when there is no Java fallback to try. A missing
     * native sound with no fallback yields null.
     */
    static BedrockBuiltinAssets.Contents.ResolvedSound resolve(final SoundPlaybackMessage.Play play) throws IOException {
        try {
            final var nativeSound = BedrockServerResources.library()
                .soundEvent(play.sound().name(), bound -> ThreadLocalRandom.current().nextInt(bound),
                    play.sound().volume(), play.sound().pitch(), false);
            if (nativeSound != null) {
                return nativeSound;
            }
        } catch (final IOException unavailable) {
            if (play.fallback().isEmpty()) {
                throw unavailable;
            }
        }
        if (play.fallback().isEmpty()) {
            return null;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        final SoundSource[] categories = SoundSource.values();
        // An out-of-range category index, negative or too large, falls back to MASTER.
        final SoundSource category = play.category() >= 0 && play.category() < categories.length
            ? categories[play.category()] : SoundSource.MASTER;
        final SimpleSoundInstance request = new SimpleSoundInstance(Identifier.parse(play.fallback()),
            category, 1F, 1F, RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, 0, 0, 0, false);
        final WeighedSoundEvents definition = request.getOrResolve(minecraft.getSoundManager());
        final Sound sound = request.getSound();
        // Unknown or deliberately empty Java sounds give null rather than a silent event.
        if (definition == null || sound == SoundManager.EMPTY_SOUND || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) {
            return null;
        }
        final byte[] bytes;
        try (final InputStream input = minecraft.getResourceManager().getResourceOrThrow(sound.getPath()).open()) {
            // Reads at most 0x2000001 bytes of the sound file; anything beyond that is not read.
            bytes = input.readNBytes(0x2000001);
        }
        final BedrockSoundEvent.Sample sample = new BedrockSoundEvent.Sample(sound.getPath().toString(),
            request.getVolume(), request.getPitch(), 1, sound.shouldStream(), true, true, true);
        final BedrockSoundEvent event = new BedrockSoundEvent(category.getName(),
            definition.getSubtitle() == null ? "" : definition.getSubtitle().getString(),
            1F, sound.getAttenuationDistance(play.sound().volume()), false, List.of(sample));
        // The event has exactly one sample, so the selector always returns index 0.
        return new BedrockBuiltinAssets.Contents.ResolvedSound(event,
            event.select(index -> 0, play.sound().volume(), play.sound().pitch(), false),
            BedrockSoundFile.read(bytes));
    }
}
