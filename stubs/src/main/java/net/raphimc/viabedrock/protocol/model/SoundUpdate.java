/*
 * Replacement of extended ViaBedrock's SoundUpdate, written from the mod's calls: the controls a Bedrock server sends
 * to a sound it started (volume, fade to a volume over seconds, pitch, pause, resume, seek to a second, stop).
 */
package net.raphimc.viabedrock.protocol.model;

public final class SoundUpdate {
    private SoundUpdate() {
    }

    public sealed interface Event permits Volume, Fade, Pitch, Pause, Resume, Seek, Stop {
    }

    public record Volume(float volume) implements Event {
    }

    public record Fade(float duration, float targetVolume) implements Event {
    }

    public record Pitch(float pitch) implements Event {
    }

    public record Pause() implements Event {
    }

    public record Resume() implements Event {
    }

    public record Seek(float seconds) implements Event {
    }

    public record Stop() implements Event {
    }
}
