/*
 * Paces particle simulation and rendering to one refresh every frames calls. It buffers elapsed
 * time between simulation steps and reports how far each clock is into its period, for blending.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.OptionalLong;

import org.joml.Vector3f;

final class BedrockParticleInterpolation {
    static final int PC_FRAMES = 2;

    private final int frames;
    private int dynamics;
    private int lastDynamics;
    private int renders;
    private int lastRender;
    private long pending;

    BedrockParticleInterpolation(int frames) {
        if (frames < 1) {
            throw new IllegalArgumentException("Invalid particle interpolation period");
        }
        this.frames = frames;
        // ~frames equals -frames - 1, so the first update and the first render both fire at once;
        // with frames 2, the first update sees 1 - (-3) = 4, which is at least 2.
        lastDynamics = lastRender = ~frames;
    }

    static long elapsed(long nanos) {
        // Negative time counts as zero, and 101 ms or more is capped to 100 ms, so one long stall
        // adds at most 100 ms.
        return nanos < 101_000_000L ? Math.max(0L, nanos) : 100_000_000L;
    }

    /**
     * Adds time on every call but returns the sum only every frames calls, then starts the sum
     * again from zero.
     */
    OptionalLong update(long nanos) {
        pending += elapsed(nanos);
        if (++dynamics - lastDynamics < frames) {
            return OptionalLong.empty();
        }
        lastDynamics = dynamics;
        var elapsed = pending;
        pending = 0L;
        return OptionalLong.of(elapsed);
    }

    Frame render(boolean shortLived) {
        var refresh = ++renders - lastRender >= frames;
        if (refresh) {
            lastRender = renders;
        }
        // Startup lasts until both the render and the update have fired twice. During startup only
        // short-lived effects are visible, and those are forced.
        var startup = lastRender < PC_FRAMES || lastDynamics <= 1;
        var force = startup && shortLived;
        var visible = !startup || shortLived;
        // Once running, each alpha is the fraction of the period since its last refresh: 0,
        // 1/frames, and so on up to (frames - 1)/frames.
        return new Frame(refresh, force, visible,
                (float) (dynamics - lastDynamics) / (float) frames,
                (float) (renders - lastRender) / (float) frames);
    }

    /**
     * Linear interpolation: alpha 0 gives previous and 1 gives current.
     */
    static float blend(float previous, float current, float alpha) {
        return (current - previous) * alpha + previous;
    }

    static Vector3f position(Vector3f previous, Vector3f current, float alpha) {
        return new Vector3f(current).sub(previous).mul(alpha).add(previous);
    }

    record Frame(
            boolean refresh,
            boolean force,
            boolean visible,
            float motionAlpha,
            float appearanceAlpha
    ) {
    }
}
