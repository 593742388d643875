/*
 * Stand-in for Minecraft's GuiGraphicsExtractor (plain stand-in of the host, see README): draws nothing; it keeps
 * the fills and texts it was given so a run can tell what the screen would show.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    public final List<Fill> fills = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    private int stratum;

    public GuiGraphicsExtractor(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(final int x0, final int y0, final int x1, final int y1, final int color) {
        fills.add(new Fill(x0, y0, x1, y1, color, stratum));
    }

    public void nextStratum() {
        stratum++;
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color) {
        texts.add(text.getString());
    }

    public void text(final Font font, final String text, final int x, final int y, final int color) {
        texts.add(text);
    }

    public record Fill(int x0, int y0, int x1, int y1, int color, int stratum) {
    }
}
