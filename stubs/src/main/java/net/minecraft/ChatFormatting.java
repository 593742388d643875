/*
 * Stand-in for Minecraft's ChatFormatting (plain stand-in of the host, see README): the named text colours the mod
 * uses, each with its RGB colour.
 */
package net.minecraft;

public enum ChatFormatting {
    GOLD(0xFFAA00);

    private final int color;

    ChatFormatting(final int color) {
        this.color = color;
    }

    /// The colour as 0xRRGGBB.
    public Integer getColor() {
        return color;
    }
}
