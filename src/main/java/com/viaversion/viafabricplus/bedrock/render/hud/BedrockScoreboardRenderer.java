/*
 * Draws the sidebar for an objective whose title resolves to a scoreboard image, and returns false
 * so the caller can draw the normal sidebar otherwise. render gathers up to 15 visible scores in
 * the given order and measures a width. It then gets absolute positions from layout and draws
 * either translucent fills or the nine-slice quads from slices. The header image goes into the box
 * from imageBounds, and the rows are drawn last. layout, imageBounds and slices are pure
 * arithmetic on ints and records.
 */
package com.viaversion.viafabricplus.bedrock.render.hud;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Draws the sidebar for objectives whose title is a Bedrock scoreboard image, with an optional
 * nine-slice background.
 */
public final class BedrockScoreboardRenderer {
    private BedrockScoreboardRenderer() {
    }

    /**
     * Reports a handled render only when Bedrock rendering is active and the objective title maps to a
     * validated sidebar image.
     */
    public static boolean render(
        final Minecraft minecraft,
        final GuiGraphicsExtractor graphics,
        final Font font,
        final Objective objective,
        final Comparator<PlayerScoreEntry> order
    ) {
        if (!BedrockRenderingMetadata.active()) {
            return false;
        }

        final BedrockScoreboardImages.Image image = BedrockScoreboardImages.image(objective.getDisplayName());
        if (image == null) {
            return false;
        }

        final Scoreboard scoreboard = objective.getScoreboard();
        final NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        // Hidden entries are dropped before sorting and the 15-row cap, and each name is decorated
        // with its owner's team.
        final List<Entry> entries = scoreboard.listPlayerScores(objective).stream()
            .filter(entry -> !entry.isHidden())
            .sorted(order)
            .limit(15L)
            .map(entry -> new Entry(
                PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(entry.owner()), entry.ownerName()),
                entry.formatValue(format)))
            .toList();

        // The offset counts on both sides so a shifted image stays inside the width; image width
        // 40 with offsetX -3 gives 46.
        int width = image.width() + Math.abs(image.offsetX()) * 2;
        final int separator = font.width(": ");
        for (final Entry entry : entries) {
            final int scoreWidth = font.width(entry.score);
            // The ": " separator is counted only when the score renders with a nonzero width.
            width = Math.max(width, font.width(entry.name) + (scoreWidth == 0 ? 0 : separator + scoreWidth));
        }
        if (image.background() != null) {
            width += Math.abs(image.background().rowOffsetX());
        }

        final Layout layout = layout(graphics.guiWidth(), graphics.guiHeight(), width, entries.size(), image);
        if (image.background() == null) {
            // The header band uses 0.4 background opacity and the rows 0.3, split at one pixel
            // above rowTop.
            graphics.fill(layout.left - 2, layout.headerTop - 1, layout.right, layout.rowTop - 1,
                minecraft.options.getBackgroundColor(0.4F));
            graphics.fill(layout.left - 2, layout.rowTop - 1, layout.right, layout.bottom,
                minecraft.options.getBackgroundColor(0.3F));
        } else {
            final BedrockScoreboardImages.Background background = image.background();
            // Packs alpha into the top byte of a white tint; alpha 0.5 rounds 127.5 to 128, giving
            // 0x80FFFFFF.
            final int color = Math.round(background.alpha() * 255.0F) << 24 | 0xFFFFFF;
            for (final Quad quad : slices(layout, background)) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, background.texture(),
                    quad.left, quad.top, quad.u, quad.v,
                    quad.right - quad.left, quad.bottom - quad.top,
                    quad.sourceWidth, quad.sourceHeight,
                    background.baseWidth(), background.baseHeight(), color);
            }
        }

        final ImageBounds imageBounds = imageBounds(layout, image);
        // The texture is stretched over the whole rounded box with UVs from 0 to 1.
        graphics.blit(image.texture(), Math.round(imageBounds.left), Math.round(imageBounds.top),
            Math.round(imageBounds.right), Math.round(imageBounds.bottom), 0F, 1F, 0F, 1F);
        for (int i = 0; i < entries.size(); i++) {
            final Entry entry = entries.get(i);
            // Rows are spaced by rowHeight from rowTop, and each score is right-aligned to
            // layout.right.
            final int y = layout.rowTop + i * image.rowHeight();
            graphics.text(font, entry.name, layout.rowX, y, 0xFFFFFFFF, false);
            graphics.text(font, entry.score, layout.right - font.width(entry.score), y, 0xFFFFFFFF, false);
        }
        return true;
    }

    static Layout layout(
        final int guiWidth,
        final int guiHeight,
        final int width,
        final int rows,
        final BedrockScoreboardImages.Image image
    ) {
        // The header is at least 9 tall and grows upward by a negative offset: height 20 with
        // offsetY -4 gives max(9,16)+4 = 20, and offsetY 5 gives 25.
        final int headerHeight = Math.max(9, image.height() + image.offsetY()) - Math.min(0, image.offsetY());
        final BedrockScoreboardImages.Background background = image.background();
        final int paddingX = background == null ? 0 : background.paddingX();
        final int paddingY = background == null ? 0 : background.paddingY();
        // Centres header, rows and padding vertically using integer division.
        final int backgroundTop = (guiHeight - headerHeight - rows * image.rowHeight() - paddingY) / 2;
        // Half the padding, rounded down, goes above the header and the rest goes below bottom.
        final int headerTop = backgroundTop + paddingY / 2;
        final int rowTop = headerTop + headerHeight + (background == null ? 0 : background.rowOffsetY());
        // bottom ignores rowOffsetY, so shifted rows do not change the background height.
        final int bottom = headerTop + headerHeight + rows * image.rowHeight();
        // Shifts the origin down by a negative offset so the image top (origin + offsetY) never
        // rises above headerTop.
        final int origin = headerTop - Math.min(0, image.offsetY());
        final int left = guiWidth - width - 3;
        // Odd horizontal padding puts the extra pixel on the right; paddingX 5 moves
        // backgroundLeft out by 2 and backgroundRight by 3.
        return new Layout(
            left,
            guiWidth - 1,
            headerTop,
            rowTop,
            bottom,
            left + (width - image.width()) / 2 + image.offsetX(),
            origin + image.offsetY(),
            left + (background == null ? 0 : background.rowOffsetX()),
            left - paddingX / 2,
            backgroundTop,
            left + width + paddingX - paddingX / 2,
            bottom + paddingY - paddingY / 2
        );
    }

    static ImageBounds imageBounds(final Layout layout, final BedrockScoreboardImages.Image image) {
        // Fits the source into the box when keepRatio is set: box 64x16 with source 128x64 gives
        // scale 0.25, size 32x16 and an x inset of 16.
        final float scale = Math.min(
            image.width() / (float) image.sourceWidth(),
            image.height() / (float) image.sourceHeight()
        );
        final float width = image.keepRatio() ? image.sourceWidth() * scale : image.width();
        final float height = image.keepRatio() ? image.sourceHeight() * scale : image.height();
        final float x = layout.imageX + (image.width() - width) / 2F;
        final float y = layout.imageY + (image.height() - height) / 2F;
        return new ImageBounds(x, y, x + width, y + height);
    }

    record ImageBounds(float left, float top, float right, float bottom) {
    }

    static List<Quad> slices(
        final Layout layout,
        final BedrockScoreboardImages.Background background
    ) {
        // Borders are clamped to half the background so corners never overlap, while u and v keep
        // the full slice size.
        final int borderX = Math.min(background.slice(), (layout.backgroundRight - layout.backgroundLeft) / 2);
        final int borderY = Math.min(background.slice(), (layout.backgroundBottom - layout.backgroundTop) / 2);
        final int[] x = {
            layout.backgroundLeft,
            layout.backgroundLeft + borderX,
            layout.backgroundRight - borderX,
            layout.backgroundRight
        };
        final int[] y = {
            layout.backgroundTop,
            layout.backgroundTop + borderY,
            layout.backgroundBottom - borderY,
            layout.backgroundBottom
        };
        // Texture coordinates are in pixels of the base image and are passed with its size to
        // blit.
        final int[] u = {
            0,
            background.slice(),
            background.baseWidth() - background.slice(),
            background.baseWidth()
        };
        final int[] v = {
            0,
            background.slice(),
            background.baseHeight() - background.slice(),
            background.baseHeight()
        };
        final List<Quad> quads = new ArrayList<>(9);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Cells with zero screen width or height are skipped, for example all edge cells
                // when slice is 0.
                if (x[column] != x[column + 1] && y[row] != y[row + 1]) {
                    quads.add(new Quad(
                        x[column],
                        y[row],
                        x[column + 1],
                        y[row + 1],
                        u[column],
                        v[row],
                        u[column + 1] - u[column],
                        v[row + 1] - v[row]
                    ));
                }
            }
        }
        return List.copyOf(quads);
    }

    record Quad(int left, int top, int right, int bottom, int u, int v, int sourceWidth, int sourceHeight) {
    }

    private record Entry(Component name, Component score) {
    }

    /**
     * Absolute GUI coordinates: the right and bottom edges are exclusive, and the background edges
     * include the padding around the header and rows.
     */
    record Layout(
        int left,
        int right,
        int headerTop,
        int rowTop,
        int bottom,
        int imageX,
        int imageY,
        int rowX,
        int backgroundLeft,
        int backgroundTop,
        int backgroundRight,
        int backgroundBottom
    ) {
    }
}
