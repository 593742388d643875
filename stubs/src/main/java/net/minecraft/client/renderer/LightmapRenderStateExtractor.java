/*
 * Stand-in for Minecraft's LightmapRenderStateExtractor (plain stand-in of the host, see README): fills the lightmap
 * state of a frame from the client's options and level; the lightmap is made again when a value changed.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;

public class LightmapRenderStateExtractor {
    private final Minecraft minecraft;

    public LightmapRenderStateExtractor(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extract(final LightmapRenderState state, final float deltaTicks) {
        final float brightness = minecraft.options.gamma().get().floatValue();
        final float darkness = minecraft.options.darknessEffectScale().get().floatValue();
        final float sky = minecraft.level == null ? 1.0F : 1.0F - Math.max(minecraft.level.getRainLevel(deltaTicks) * 0.2F,
                minecraft.level.getThunderLevel(deltaTicks) * 0.3F);
        state.needsUpdate = brightness != state.brightness || darkness != state.darknessEffectScale || sky != state.skyFactor;
        state.brightness = brightness;
        state.darknessEffectScale = darkness;
        state.skyFactor = sky;
    }
}
