/*
 * Stand-in for Minecraft's LightCoordsUtil (plain stand-in of the host, see README): block and sky light (0-15)
 * packed as the lightmap reads them. The host's levels have no light engine: a block open to the sky has full sky
 * light, one under cover none, and no block gives light.
 */
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private static final int FULL = 15;

    private LightCoordsUtil() {
    }

    public static int pack(final int block, final int sky) {
        return block << 4 | sky << 20;
    }

    public static int getLightCoords(final Level level, final BlockPos pos) {
        return pack(0, level.canSeeSky(pos) ? FULL : 0);
    }
}
