/*
 * Stand-in for Minecraft's GuiGraphicsExtractor (plain stand-in of the host, see README): draws nothing; it keeps
 * the fills, texts and textured blits (placed through its pose) it was given so a run can tell what the screen would
 * show, and the scissor areas in force (innermost last).
 */
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    public final List<Fill> fills = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<Area> scissors = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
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

    public void text(final Font font, final Component text, final int x, final int y, final int color, final boolean shadow) {
        texts.add(text.getString());
    }

    public void text(final Font font, final String text, final int x, final int y, final int color) {
        texts.add(text);
    }

    public void text(final Font font, final String text, final int x, final int y, final int color, final boolean shadow) {
        texts.add(text);
    }

    public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color, final boolean shadow) {
        texts.add(text.text());
    }

    /// Text centred on x.
    public void centeredText(final Font font, final Component text, final int x, final int y, final int color) {
        texts.add(text.getString());
    }

    public void centeredText(final Font font, final String text, final int x, final int y, final int color) {
        texts.add(text);
    }

    /// Clips what follows to the area (nested in any area in force) until disabled.
    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        scissors.add(new Area(x0, y0, x1, y1));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /// A textured quad in the texture's own colours (opaque white tint).
    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u,
                     final float v, final int width, final int height, final int regionWidth, final int regionHeight,
                     final int textureWidth, final int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u,
                     final float v, final int width, final int height, final int regionWidth, final int regionHeight,
                     final int textureWidth, final int textureHeight, final int color) {
        final Vector2f from = pose.transformPosition(x, y, new Vector2f());
        final Vector2f to = pose.transformPosition(x + width, y + height, new Vector2f());
        blits.add(new Blit(texture, from.x, from.y, to.x, to.y, color, stratum));
    }

    /// A textured quad, its corners on the screen.
    public record Blit(Identifier texture, float x0, float y0, float x1, float y1, int color, int stratum) {
    }

    public record Area(int x0, int y0, int x1, int y1) {
    }

    public record Fill(int x0, int y0, int x1, int y1, int color, int stratum) {
    }
}
