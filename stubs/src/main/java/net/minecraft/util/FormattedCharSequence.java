/*
 * Stand-in for Minecraft's FormattedCharSequence (plain stand-in of the host, see README): a run of text ready to
 * draw (the host keeps no styles).
 */
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");
}
