/*
 * Drawing view whose coordinates are viewport units: the pose is scaled by the render scale and
 * the GUI size reports the viewport's dimensions. Scissor checks and entity rendering convert
 * their coordinates to pixels through the viewport, and cursor requests go to the parent view.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Quaternionfc;
import org.joml.Vector3fc;

/** Graphics view that draws into a scaled native UI viewport. */
public final class NativeUiGraphics extends GuiGraphicsExtractor {
    private final NativeUiViewport viewport;
    private final GuiGraphicsExtractor parent;

    public NativeUiGraphics(Minecraft minecraft, GuiRenderState state, GuiGraphicsExtractor parent,
                            NativeUiViewport viewport, int x, int y) {
        super(minecraft, state, x, y);
        this.viewport = viewport; this.parent = parent;

        // Draw in viewport units scaled to the render resolution.
        pose().scale(viewport.renderScale(), viewport.renderScale());
    }

    /**
     * Falls back to the inherited size whenever the viewport field is null.
     */
    @Override public int guiWidth() { return viewport == null ? super.guiWidth() : viewport.width(); }
    @Override public int guiHeight() { return viewport == null ? super.guiHeight() : viewport.height(); }

    @Override
    public void requestCursor(CursorType cursor) { parent.requestCursor(cursor); }

    @Override
    public boolean containsPointInScissor(int x, int y) {
        // The scissor test runs on pixel coordinates, so viewport units are converted first.
        return super.containsPointInScissor(viewport.pixel(x), viewport.pixel(y));
    }

    @Override
    public void entity(EntityRenderState state, float scale, Vector3fc translation, Quaternionfc rotation,
                       Quaternionfc override, int x1, int y1, int x2, int y2) {
        // Entity placement is given in pixels, so the scale is multiplied by the render scale to
        // match the viewport's drawing scale.
        super.entity(state, scale * viewport.renderScale(), translation, rotation, override,
            viewport.pixel(x1), viewport.pixel(y1), viewport.pixel(x2), viewport.pixel(y2));
    }
}
