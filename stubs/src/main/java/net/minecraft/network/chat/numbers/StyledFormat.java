/*
 * Stand-in for Minecraft's StyledFormat (plain stand-in of the host, see README): a score shown as its decimal value
 * in a style; the sidebar's default style is the plain one (the host keeps no colours).
 */
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public record StyledFormat(Style style) implements NumberFormat {
    /**
     * Minecraft's sidebar default is red.
     */
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat(Style.EMPTY);

    @Override
    public MutableComponent format(final int value) {
        return Component.literal(Integer.toString(value)).withStyle(style);
    }
}
