/*
 * Applies an opacity factor to item drawing. extract sets the factor on a graphics object only
 * while a callback runs, and apply fades one blit's packed color by that factor.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemOpacity;

import net.minecraft.client.renderer.state.gui.BlitRenderState;

public final class NativeInventoryItemOpacity {
    private NativeInventoryItemOpacity() {
    }

    /**
     * NaN, infinite and out-of-range values are rejected before any state changes. The finally
     * block restores the previous opacity even if the callback throws, so nested calls unwind in
     * order.
     */
    public static void extract(final IBedrockGuiItemOpacity graphics, final float opacity, final Runnable extraction) {
        if (!Float.isFinite(opacity) || opacity < 0.0F || opacity > 1.0F) {
            throw new IllegalArgumentException("Invalid native item opacity");
        }
        final float previous = graphics.stackanvil$itemOpacity();
        graphics.stackanvil$itemOpacity(opacity);
        try {
            extraction.run();
        } finally {
            graphics.stackanvil$itemOpacity(previous);
        }
    }

    public static BlitRenderState apply(final BlitRenderState blit, final float opacity) {
        // An exact 1 keeps the original object and skips the channel loop.
        if (opacity == 1.0F) {
            return blit;
        }
        final int color = blit.color();
        int faded = 0;
        // Each of the four 8-bit channels, alpha included, is scaled and rounded. For example,
        // 0xFF804020 at 0.5 becomes 0x80402010, because 255 * 0.5 = 127.5 rounds to 128.
        for (int shift = 0; shift < 32; shift += Byte.SIZE) {
            faded |= Math.round(((color >>> shift) & 0xff) * opacity) << shift;
        }
        return new BlitRenderState(
                blit.pipeline(),
                blit.textureSetup(),
                blit.pose(),
                blit.x0(),
                blit.y0(),
                blit.x1(),
                blit.y1(),
                blit.u0(),
                blit.u1(),
                blit.v0(),
                blit.v1(),
                faded,
                blit.scissorArea(),
                blit.bounds()
        );
    }
}
