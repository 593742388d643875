/*
 * Stand-in for Minecraft's GuiGraphicsExtractor (plain stand-in of the host, see README): draws nothing; it keeps, in
 * its GUI render state, the fills, texts and textured blits (placed through its pose) it was given so a run can tell
 * what the screen would show, and the items (with their pose and scissor area) and entity pictures submitted. It keeps
 * the scissor areas in force (on the screen, each within the one before; innermost last), the tooltip, input method
 * overlay and cursor asked for the frame. Item decorations are the count (when not 1, or the text given) and a
 * durability bar for a damaged item.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.IMEPreeditOverlay;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final GuiRenderState guiRenderState;
    public final List<Fill> fills;
    public final List<String> texts;
    public final List<Blit> blits;
    public final List<Area> scissors = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private int stratum;
    private List<FormattedCharSequence> tooltip = List.of();
    private IMEPreeditOverlay preeditOverlay;
    private CursorType cursor = CursorTypes.ARROW;

    /// Graphics of their own state, for a screen of the size.
    public GuiGraphicsExtractor(final int width, final int height) {
        this(new GuiRenderState(), width, height);
    }

    /// Graphics drawing into the state, at the window's GUI size, for a frame with the pointer at the GUI point.
    public GuiGraphicsExtractor(final Minecraft minecraft, final GuiRenderState guiRenderState, final int mouseX, final int mouseY) {
        this(guiRenderState, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    private GuiGraphicsExtractor(final GuiRenderState guiRenderState, final int width, final int height) {
        this.guiRenderState = guiRenderState;
        this.width = width;
        this.height = height;
        this.fills = guiRenderState.fills();
        this.texts = guiRenderState.texts();
        this.blits = guiRenderState.blits();
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public GuiRenderState guiRenderState() {
        return guiRenderState;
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

    /// The text in lines no wider than the width, one line height apart.
    public void textWithWordWrap(final Font font, final Component text, final int x, final int y, final int width, final int color) {
        textWithWordWrap(font, text, x, y, width, color, true);
    }

    public void textWithWordWrap(final Font font, final Component text, final int x, final int y, final int width, final int color,
                                 final boolean shadow) {
        int lineY = y;
        for (final FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, lineY, color, shadow);
            lineY += font.lineHeight;
        }
    }

    /// The selection highlight behind selected text.
    public void textHighlight(final int x0, final int y0, final int x1, final int y1, final boolean invertText) {
        fill(x0, y0, x1, y1, 0xFF0000FF);
    }

    /// Clips what follows to the area (on the screen through the pose, within any area in force) until disabled.
    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        final Vector2f from = pose.transformPosition(x0, y0, new Vector2f());
        final Vector2f to = pose.transformPosition(x1, y1, new Vector2f());
        int left = Math.round(Math.min(from.x, to.x));
        int top = Math.round(Math.min(from.y, to.y));
        int right = Math.round(Math.max(from.x, to.x));
        int bottom = Math.round(Math.max(from.y, to.y));
        if (!scissors.isEmpty()) {
            final Area outer = scissors.getLast();
            left = Math.max(left, outer.x0());
            top = Math.max(top, outer.y0());
            right = Math.max(left, Math.min(right, outer.x1()));
            bottom = Math.max(top, Math.min(bottom, outer.y1()));
        }
        scissors.add(new Area(left, top, right, bottom));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    /// Whether the screen point is inside the innermost scissor area (everywhere when none is in force).
    public boolean containsPointInScissor(final int x, final int y) {
        if (scissors.isEmpty()) {
            return true;
        }
        final Area area = scissors.getLast();
        return x >= area.x0() && x < area.x1() && y >= area.y0() && y < area.y1();
    }

    private ScreenRectangle scissorArea() {
        if (scissors.isEmpty()) {
            return null;
        }
        final Area area = scissors.getLast();
        return new ScreenRectangle(area.x0(), area.y0(), area.x1() - area.x0(), area.y1() - area.y0());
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
        // Ignores u, v and the region and texture sizes and maps the whole texture; Minecraft's
        // maps the region of regionWidth by regionHeight from (u, v) of a textureWidth by
        // textureHeight texture.
        innerBlit(pipeline, texture, x, x + width, y, y + height, 0.0F, 1.0F, 0.0F, 1.0F, color);
    }

    /// The texture's region (texture coordinates 0 to 1) drawn untinted between the corners.
    public void blit(final Identifier texture, final int x0, final int y0, final int x1, final int y1, final float u0,
                     final float u1, final float v0, final float v1) {
        innerBlit(RenderPipelines.GUI_TEXTURED, texture, x0, x1, y0, y1, u0, u1, v0, v1, 0xFFFFFFFF);
    }

    /// A textured quad between the corners, with texture coordinates (0 to 1) and an ARGB tint.
    public void innerBlit(final RenderPipeline pipeline, final Identifier texture, final int x0, final int x1, final int y0,
                          final int y1, final float u0, final float u1, final float v0, final float v1, final int color) {
        final Vector2f from = pose.transformPosition(x0, y0, new Vector2f());
        final Vector2f to = pose.transformPosition(x1, y1, new Vector2f());
        blits.add(new Blit(texture, from.x, from.y, to.x, to.y, color, stratum));
    }

    /// An item stack at the place (16 by 16 units) under the current pose; nothing for an empty stack.
    public void item(final ItemStack stack, final int x, final int y) {
        if (stack.isEmpty()) {
            return;
        }
        guiRenderState.submitItem(new GuiItemRenderState(stack.copy(), new Matrix3x2f(pose), x, y, scissorArea()));
    }

    /// The count (the text given, else the count when it is not 1) at the slot's bottom right and, for a damaged item,
    /// its durability bar (green when whole to red when worn).
    public void itemDecorations(final Font font, final ItemStack stack, final int x, final int y, final String countText) {
        if (stack.isEmpty()) {
            return;
        }
        if (stack.isDamaged()) {
            final float durability = (stack.getMaxDamage() - stack.getDamageValue()) / (float) stack.getMaxDamage();
            final int barWidth = Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
            fill(x + 2, y + 13, x + 15, y + 15, 0xFF000000);
            // Hue from red (worn) through yellow to green (whole)
            final float hue = durability * 2.0F;
            final int red = hue < 1.0F ? 255 : Math.round((2.0F - hue) * 255.0F);
            final int green = hue < 1.0F ? Math.round(hue * 255.0F) : 255;
            fill(x + 2, y + 13, x + 2 + barWidth, y + 14, 0xFF000000 | red << 16 | green << 8);
        }
        // No cooldown overlay is recorded; Minecraft's also shades an item that is on the player's
        // cooldown.
        final String count = countText != null ? countText : stack.getCount() != 1 ? Integer.toString(stack.getCount()) : null;
        if (count != null) {
            text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    /// An entity's render state shown in the area (not moved by the pose), clipped by the scissor area in force.
    public void entity(final EntityRenderState state, final float scale, final Vector3fc translation, final Quaternionfc rotation,
                       final Quaternionfc overrideCameraAngle, final int x0, final int y0, final int x1, final int y1) {
        guiRenderState.submitPicturesInPictureState(new GuiEntityRenderState(state, new Vector3f(translation),
                new Quaternionf(rotation), overrideCameraAngle == null ? null : new Quaternionf(overrideCameraAngle), x0, y0,
                x1, y1, scale, scissorArea()));
    }

    /// Shows the lines as the tooltip of this frame, near the point.
    public void setTooltipForNextFrame(final Font font, final List<FormattedCharSequence> lines, final int x, final int y) {
        tooltip = List.copyOf(lines);
    }

    /// The tooltip asked for this frame (no lines when none).
    public List<FormattedCharSequence> tooltip() {
        return tooltip;
    }

    public void setPreeditOverlay(final IMEPreeditOverlay overlay) {
        preeditOverlay = overlay;
    }

    public IMEPreeditOverlay preeditOverlay() {
        return preeditOverlay;
    }

    public void requestCursor(final CursorType cursor) {
        this.cursor = cursor;
    }

    /// The cursor asked for this frame (the arrow unless asked).
    public CursorType requestedCursor() {
        return cursor;
    }

    /// A textured quad, its corners on the screen.
    public record Blit(Identifier texture, float x0, float y0, float x1, float y1, int color, int stratum) {
    }

    public record Area(int x0, int y0, int x1, int y1) {
    }

    public record Fill(int x0, int y0, int x1, int y1, int color, int stratum) {
    }
}
