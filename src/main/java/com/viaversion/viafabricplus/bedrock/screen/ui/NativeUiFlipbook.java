package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * Steps a sprite-sheet frame index over time: advance adds elapsed seconds and moves one frame per
 * interval. At the end it wraps to 0 and flips direction if reversible, or it stops when not
 * looping. position maps the counter onto the frame to draw.
 */
final class NativeUiFlipbook {
    private final float interval;
    private final int count;
    private final boolean looping;
    private final boolean reversible;
    private final boolean vertical;
    private float elapsed;
    private float frame;
    private boolean reversed;

    NativeUiFlipbook(final float fps, final int frames, final boolean looping, final boolean reversible, final boolean vertical) {
        // The frame rate is floored at 0.1, so the interval never exceeds 10 seconds; 20 fps gives
        // 0.05 s.
        this.interval = 1F / Math.max(0.1F, fps);
        this.count = frames;
        this.looping = looping;
        this.reversible = reversible;
        this.vertical = vertical;
    }

    boolean advance(final float frameSeconds) {
        final var next = this.frame + 1F;
        // A non-looping book holds its last frame and returns false from then on without adding
        // time.
        if (next >= this.count && !this.looping) return false;
        this.elapsed += frameSeconds;
        if (this.elapsed >= this.interval) {
            // Subtracting keeps leftover time, but each call advances at most one frame however
            // large frameSeconds is.
            this.elapsed -= this.interval;
            this.frame = next;
            if (next >= this.count) {
                this.frame = 0F;
                // Reversible animations alternate between forward and reverse cycles.
                if (this.reversible) this.reversed = !this.reversed;
            }
        }
        return true;
    }

    /**
     * The reversed direction is kept, so a reversible book restarts in its current direction.
     */
    void reset() {
        this.frame = 0;
        this.elapsed = 0;
    }

    float position() {
        // In a reversed cycle frames count down; with 4 frames, counter 1 shows frame 2.
        return this.reversed ? this.count - this.frame - 1F : this.frame;
    }

    int frames() {
        return this.count;
    }

    boolean vertical() {
        return this.vertical;
    }
}
