/*
 * Keeps the camera shake timeline in step with server snapshots and with the wall clock. accept
 * first advances the timeline to now. It then applies a command that directly follows the last
 * sequence, or else restores the full snapshot and skips ahead by its elapsed time. A stop command
 * is applied even with shake disabled in the settings, but new shakes and restores are applied
 * only when shake is enabled. advance also serves as the read path, returning the timeline brought
 * up to now.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import net.raphimc.viabedrock.api.model.CameraShakeState;
import net.raphimc.viabedrock.api.model.CameraShakeTimeline;

public final class BedrockCameraShake {
    private static final CameraShakeTimeline TIMELINE = new CameraShakeTimeline();
    private static long sequence = -1;
    private static long updatedAt;

    private BedrockCameraShake() {
    }

    public static void accept(final CameraShakeState state) {
        // Snapshots not newer than the last one handled are ignored.
        if (state.sequence() <= sequence) {
            return;
        }
        // Bringing the existing shake up to the present first makes a new command start from now
        // rather than from the last update.
        advance();
        if (state.command() != null && state.sequence() == sequence + 1) {
            if (state.command().stop() || enabled()) {
                TIMELINE.apply(state.command(), state.snapshot().seed());
            }
        } else if (enabled()) {
            TIMELINE.restore(state.snapshot());
            TIMELINE.advance(state.elapsed());
        }
        // The sequence moves on even when shake is disabled, so later snapshots are still checked
        // for gaps against it.
        sequence = state.sequence();
    }

    public static CameraShakeTimeline advance() {
        final long now = System.nanoTime();
        // updatedAt is 0 after clear, so the first advance moves the timeline by zero seconds.
        TIMELINE.advance(updatedAt == 0 ? 0.0 : Math.max(0.0, (now - updatedAt) / 1.0e9));
        updatedAt = now;
        return TIMELINE;
    }

    public static boolean enabled() {
        return ViaFabricPlusBedrock.impl().settings().allowCameraShake().isActive();
    }

    public static void clear() {
        TIMELINE.clear();
        sequence = -1;
        updatedAt = 0;
    }
}
