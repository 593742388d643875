/*
 * Stand-in for Minecraft's OverlayTexture (plain stand-in of the host, see README): packed coordinates into the
 * damage-flash overlay (u in the low 16 bits, v in the high 16 bits); NO_OVERLAY is the plain, unflashed row.
 */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }

    /// The overlay coordinates of the white flash amount u (0-15) and of the red hurt row (or the plain one).
    public static int pack(final int u, final boolean hurt) {
        return u | (hurt ? 3 : 10) << 16;
    }
}
