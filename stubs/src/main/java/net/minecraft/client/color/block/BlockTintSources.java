/*
 * Stand-in for Minecraft's BlockTintSources (plain stand-in of the host, see README): ready-made tint sources.
 */
package net.minecraft.client.color.block;

public final class BlockTintSources {
    private BlockTintSources() {
    }

    /// The same colour (ARGB) everywhere; -1 is white, no tint.
    public static BlockTintSource constant(final int color) {
        return (state, level, pos) -> color;
    }
}
