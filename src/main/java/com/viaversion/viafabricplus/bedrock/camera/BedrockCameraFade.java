/*
 * Holds the latest camera fade snapshot from the server and paints it as a full-screen colour
 * overlay. accept stamps the arrival time, so extract can add the time spent locally to the
 * snapshot's own elapsed value before asking the snapshot for an alpha.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.raphimc.viabedrock.api.model.CameraFadeState;

public final class BedrockCameraFade {
    private static CameraFadeState state = CameraFadeState.EMPTY;
    private static long receivedAt;

    private BedrockCameraFade() {
    }

    public static void accept(final CameraFadeState snapshot) {
        state = snapshot;
        receivedAt = System.nanoTime();
    }

    public static CameraFadeState current() {
        return state;
    }

    public static void clear() {
        state = CameraFadeState.EMPTY;
        receivedAt = 0;
    }

    public static void extract(final GuiGraphicsExtractor graphics) {
        if (state.points().isEmpty()) {
            return;
        }

        // Nanoseconds are turned into seconds and clamped at zero so the fade never runs
        // backwards; a snapshot 0.5 s in, received 0.25 s ago, is evaluated at 0.75 s.
        final float elapsed = state.elapsed() + Math.max(0.0F, (System.nanoTime() - receivedAt) / 1_000_000_000.0F);
        final float alpha = state.alpha(elapsed);
        // A fully transparent fade draws nothing.
        if (alpha <= 0.0F) {
            return;
        }

        // Packs ARGB with alpha in the top byte; each component is clamped to 0..1 and scaled, so
        // an alpha of 0.5 becomes 128.
        final int color = channel(alpha) << 24
                | channel(state.red()) << 16
                | channel(state.green()) << 8
                | channel(state.blue());
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), color);
        graphics.nextStratum();
    }

    private static int channel(final float value) {
        return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
    }
}
