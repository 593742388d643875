/*
 * Tracks a volume as a linear ramp over nanosecond timestamps, either fixed by set or faded from
 * its current level to a target by fade.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

final class BedrockSoundEnvelope {

    private float start;
    private float target;
    private long begins;
    /**
     * Ramp length in nanoseconds; zero means the volume sits at target.
     */
    private double duration;

    BedrockSoundEnvelope(final float volume) {
        set(volume);
    }

    void set(final float volume) {
        this.start = this.target = finite(volume);
        this.duration = 0;
    }

    void fade(final float seconds, final float volume, final long now) {
        final float finite = finite(volume);
        if (!Float.isFinite(seconds) || seconds < 0F) {
            throw new IllegalArgumentException("Invalid sound fade duration");
        }
        // Starts from the current level rather than the old start, so interrupting a fade causes
        // no jump.
        this.start = volume(now);
        this.target = finite;
        this.begins = now;
        // A zero-second fade leaves duration zero, so volume returns the target at once.
        this.duration = seconds * 1_000_000_000D;
    }

    float volume(final long now) {
        if (this.duration == 0D) {
            return this.target;
        }
        // Fading 1 to 0 over 2 seconds gives 0.5 one second in; progress is clamped before begins
        // and after the end.
        final double progress = Math.clamp((now - this.begins) / duration, 0D, 1D);
        return (float) (start + (target - start) * progress);
    }

    private static float finite(final float volume) {
        // Rejects NaN, infinite and negative volumes.
        if (!Float.isFinite(volume) || volume < 0F) {
            throw new IllegalArgumentException("Invalid sound volume");
        }
        return volume;
    }
}
