/*
 * Stand-in for Minecraft's TextCursorUtils (plain stand-in of the host, see README): the text cursor blinks, shown for
 * 300 ms then hidden for 300 ms from when the field took the focus; it is a line one pixel wide.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class TextCursorUtils {
    private static final long BLINK_MILLIS = 300L;

    private TextCursorUtils() {
    }

    public static boolean isCursorVisible(final long millisSinceFocus) {
        return millisSinceFocus / BLINK_MILLIS % 2L == 0L;
    }

    /// The cursor between characters, from just above the line to just below it.
    public static void extractInsertCursor(final GuiGraphicsExtractor graphics, final int x, final int y, final int color, final int lineHeight) {
        graphics.fill(x, y - 1, x + 1, y + lineHeight + 1, color);
    }
}
