/*
 * Stand-in for Minecraft's IMEPreeditOverlay (plain stand-in of the host, see README): the text an input method is
 * composing, shown at the text cursor (placed by the field that owns it), with the line spacing it was given.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.PreeditEvent;

public final class IMEPreeditOverlay {
    private final PreeditEvent event;
    private final Font font;
    private final int lineSpacing;
    private int x;
    private int y;

    public IMEPreeditOverlay(final PreeditEvent event, final Font font, final int lineSpacing) {
        this.event = event;
        this.font = font;
        this.lineSpacing = lineSpacing;
    }

    public void updateInputPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public String text() {
        return event.text();
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    /// The overlay's extent: the composed text's width, one line spacing high.
    public int width() {
        return font.width(event.text());
    }

    public int height() {
        return lineSpacing;
    }
}
