/*
 * Turns an image node, its laid-out rectangle and a source texture rectangle into pairs of screen
 * and texture rectangles. regions checks the source, then picks one layout: nine-slice when
 * nineslice_size sums above zero, tiling when tiled names an axis, or else a single stretched
 * region. The result then goes through clip, which cuts each region to the kept part of the bounds
 * and rescales its texture span to match. Every region passes through add, which drops zero-sized
 * rectangles and throws once MAX_REGIONS is reached. Bad property values throw
 * IllegalArgumentException.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits an image control into textured regions the way Bedrock draws images: stretched, nine-sliced or tiled,
 * then clipped by clip_direction/clip_ratio.
 */
public final class NativeUiImageRegions {
    /**
     * Cap on regions per image. add enforces it, and tile checks it up front so that a tiny tile
     * over a large control fails before building a huge list.
     */
    private static final int MAX_REGIONS = 4096;

    private NativeUiImageRegions() {}

    /** The source rectangle in texture pixels; a negative width or height mirrors it. */
    public record Source(float u, float v, float width, float height) {
    }

    /**
     * A screen rectangle and its texture rectangle in pixels; the corner (x0, y0) shows (u0, v0). x0 > x1 or
     * y0 > y1 means mirrored.
     */
    public record Region(float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1) {
    }

    public static List<Region> regions(NativeUiScene.Node node, NativeUiLayout.Rect bounds, Source source) {
        // Summing the four values catches NaN or infinity in any of them, and also catches a sum
        // that overflows to infinity, because each of these makes the sum non-finite.
        if (!Float.isFinite(source.u() + source.v() + source.width() + source.height())) {
            throw new IllegalArgumentException("Invalid native UI image source");
        }
        List<Region> regions = new ArrayList<>();
        // Empty bounds and zero source sizes give an empty list. Negative source sizes pass
        // through, since they mean mirroring.
        if (bounds.width() <= 0F || bounds.height() <= 0F || source.width() == 0F || source.height() == 0F) return regions;
        // Nine-slicing wins when both nineslice_size and tiled are set, so tiled is then ignored.
        float[] slices = slices(node);
        String tiled = tiled(node);
        if (slices != null) {
            nineSlice(regions, bounds, source, slices);
        } else if (tiled != null) {
            // "xy" tiles both axes, "x" tiles only x and "y" only y. An axis that is not tiled
            // stretches one tile across the whole bounds.
            tile(regions, bounds, source, !tiled.equals("y"), !tiled.equals("x"), node);
        } else {
            add(regions, new Region(bounds.x(), bounds.x() + bounds.width(), bounds.y(), bounds.y() + bounds.height(),
                    source.u(), source.u() + source.width(), source.v(), source.v() + source.height()));
        }
        // Clipping applies to the output of every layout, including an empty list.
        return clip(node, bounds, regions);
    }

    /** nineslice_size as {left, top, right, bottom} pixels, or null when the image is not nine-sliced. */
    private static float[] slices(NativeUiScene.Node node) {
        JsonElement value = node.properties().get("nineslice_size");
        if (value == null || value.isJsonNull()) return null;
        float[] slices = new float[4];
        // A single number sets all four sides to the same size.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            Arrays.fill(slices, value.getAsFloat());
        } else if (value.isJsonArray() && value.getAsJsonArray().size() == 4) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < 4; i++) slices[i] = array.get(i).getAsFloat();
        } else {
            throw new IllegalArgumentException("Invalid native UI nineslice size");
        }
        float total = 0F;
        for (float slice : slices) {
            if (!Float.isFinite(slice) || slice < 0F) throw new IllegalArgumentException("Invalid native UI nineslice size");
            total += slice;
        }
        // All-zero slices count as not nine-sliced, so the image falls through to tiling or
        // stretching.
        return total == 0F ? null : slices;
    }

    /** "xy", "x" or "y" for tiled images, null when the image is stretched. */
    private static String tiled(NativeUiScene.Node node) {
        JsonElement value = node.properties().get("tiled");
        // A missing property, an array or an object means no tiling.
        if (value == null || !value.isJsonPrimitive()) return null;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isString()) {
            // Unknown strings, "false" among them, give null.
            return switch (primitive.getAsString()) {
                case "x" -> "x";
                case "y" -> "y";
                case "true", "xy" -> "xy";
                default -> null;
            };
        }
        // A non-string primitive, such as a boolean, is read through node.flag with false as the
        // default; true tiles both axes.
        return node.flag("tiled", false) ? "xy" : null;
    }

    /**
     * Cuts bounds and source into a 3×3 grid, keeping the borders at pixel size and stretching the
     * edges and the center.
     */
    private static void nineSlice(List<Region> regions, NativeUiLayout.Rect bounds, Source source, float[] slices) {
        float sourceWidth = Math.abs(source.width()), sourceHeight = Math.abs(source.height());
        // Slices wider than the source fall back to the source's halves.
        float left = slices[0], top = slices[1], right = slices[2], bottom = slices[3];
        // Example: left 10 and right 10 on a 16-pixel-wide source give a factor of 0.8, so the
        // slices become 8 and 8.
        if (left + right > sourceWidth) { float factor = sourceWidth / (left + right); left *= factor; right *= factor; }
        if (top + bottom > sourceHeight) { float factor = sourceHeight / (top + bottom); top *= factor; bottom *= factor; }
        // On screen the borders keep their pixel size, shrunk together when the control is smaller than both.
        float screenLeft = left, screenRight = right, screenTop = top, screenBottom = bottom;
        // Example: those 8 + 8 on a 12-wide control give a factor of 0.75, so the borders become 6
        // and 6. The middle column then has zero width and add drops it.
        if (screenLeft + screenRight > bounds.width()) { float factor = bounds.width() / (screenLeft + screenRight); screenLeft *= factor; screenRight *= factor; }
        if (screenTop + screenBottom > bounds.height()) { float factor = bounds.height() / (screenTop + screenBottom); screenTop *= factor; screenBottom *= factor; }
        // Four x edges bound the three columns; ys do the same for the rows.
        float[] xs = {bounds.x(), bounds.x() + screenLeft, bounds.x() + bounds.width() - screenRight, bounds.x() + bounds.width()};
        float[] ys = {bounds.y(), bounds.y() + screenTop, bounds.y() + bounds.height() - screenBottom, bounds.y() + bounds.height()};
        // The sign keeps the texture cuts running in the source's direction. Example: u 32, width
        // -16, left 4, right 4 give us = {32, 28, 20, 16}.
        float signU = Math.signum(source.width()), signV = Math.signum(source.height());
        float[] us = {source.u(), source.u() + signU * left, source.u() + signU * (sourceWidth - right), source.u() + source.width()};
        float[] vs = {source.v(), source.v() + signV * top, source.v() + signV * (sourceHeight - bottom), source.v() + source.height()};
        // Cells are added row by row, top-left first; zero-sized cells are dropped in add.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                add(regions, new Region(xs[column], xs[column + 1], ys[row], ys[row + 1],
                        us[column], us[column + 1], vs[row], vs[row + 1]));
            }
        }
    }

    private static void tile(List<Region> regions, NativeUiLayout.Rect bounds, Source source, boolean tileX, boolean tileY,
                             NativeUiScene.Node node) {
        // Both scales are read even for an axis that is not tiled, so an invalid tiled_scale
        // throws either way.
        float scaleX = scale(node, 0), scaleY = scale(node, 1);
        float tileWidth = tileX ? Math.abs(source.width()) * scaleX : bounds.width();
        float tileHeight = tileY ? Math.abs(source.height()) * scaleY : bounds.height();
        // Written as !(x > 0) so that NaN is rejected as well as zero.
        if (!(tileWidth > 0F) || !(tileHeight > 0F)) return;
        // Example: 100×40 bounds with 16×16 tiles give 7 × 3 = 21 regions, checked before any are
        // built.
        double count = Math.ceil(bounds.width() / tileWidth) * Math.ceil(bounds.height() / tileHeight);
        if (count > MAX_REGIONS) throw new IllegalArgumentException("Native UI image tiles exceed limits");
        for (float y = bounds.y(); y < bounds.y() + bounds.height(); y += tileHeight) {
            float y1 = Math.min(y + tileHeight, bounds.y() + bounds.height());
            // Example: height 40 with tile 16 leaves a last row from 32 to 40, so fractionY is 0.5
            // and only the top half of the source's v span is used.
            float fractionY = (y1 - y) / tileHeight;
            for (float x = bounds.x(); x < bounds.x() + bounds.width(); x += tileWidth) {
                float x1 = Math.min(x + tileWidth, bounds.x() + bounds.width());
                float fractionX = (x1 - x) / tileWidth;
                // A cut-off last tile shows the matching part of the source.
                add(regions, new Region(x, x1, y, y1, source.u(), source.u() + source.width() * fractionX,
                        source.v(), source.v() + source.height() * fractionY));
            }
        }
    }

    /** tiled_scale as a number or [x, y]; 1 by default. */
    private static float scale(NativeUiScene.Node node, int axis) {
        JsonElement value = node.properties().get("tiled_scale");
        // A plain number goes through node.number. Otherwise NativeUiLayout.vector takes the
        // component for this axis. The default is 1.
        float scale = value != null && value.isJsonPrimitive() ? node.number("tiled_scale", 1F)
                : NativeUiLayout.vector(node, "tiled_scale", axis, 1F);
        // Zero, negative, NaN and infinite scales throw.
        if (!(scale > 0F) || !Float.isFinite(scale)) throw new IllegalArgumentException("Invalid native UI tiled scale");
        return scale;
    }

    /**
     * clip_direction names the side the image stays anchored to; clip_ratio is the clipped-away fraction, taken from
     * the opposite side (from both sides for center).
     */
    private static List<Region> clip(NativeUiScene.Node node, NativeUiLayout.Rect bounds, List<Region> regions) {
        // Without a clip_ratio property the list is returned unchanged, as the same object.
        if (!node.properties().has("clip_ratio")) return regions;
        // Out-of-range ratios are clamped to 0..1, so a ratio of 0 after clamping also returns the
        // list untouched.
        float ratio = Math.clamp(node.number("clip_ratio", 0F), 0F, 1F);
        if (ratio == 0F) return regions;
        float keep = 1F - ratio;
        float x0 = bounds.x(), y0 = bounds.y(), x1 = bounds.x() + bounds.width(), y1 = bounds.y() + bounds.height();
        // Example: x 0, width 100, ratio 0.25 gives 0..75 for "left", 25..100 for "right", and
        // 12.5..87.5 for "center". Unknown directions throw.
        switch (node.string("clip_direction", "left")) {
            case "left" -> x1 = x0 + bounds.width() * keep;
            case "right" -> x0 = x1 - bounds.width() * keep;
            case "up" -> y1 = y0 + bounds.height() * keep;
            case "down" -> y0 = y1 - bounds.height() * keep;
            case "center" -> {
                float insetX = bounds.width() * ratio / 2F, insetY = bounds.height() * ratio / 2F;
                x0 += insetX; x1 -= insetX; y0 += insetY; y1 -= insetY;
            }
            default -> throw new IllegalArgumentException("Unsupported native UI clip direction");
        }
        List<Region> clipped = new ArrayList<>();
        // Each region is cut on both axes on its own and is dropped if either axis has nothing
        // left. Survivors still go through add and its cap.
        for (Region region : regions) {
            float[] x = cut(region.x0(), region.x1(), region.u0(), region.u1(), x0, x1);
            float[] y = cut(region.y0(), region.y1(), region.v0(), region.v1(), y0, y1);
            if (x != null && y != null) add(clipped, new Region(x[0], x[1], y[0], y[1], x[2], x[3], y[2], y[3]));
        }
        return clipped;
    }

    /** The span a0..a1 (texture t0..t1) cut to min..max, keeping its direction; null when nothing remains. */
    private static float[] cut(float a0, float a1, float t0, float t1, float min, float max) {
        // low and high are the overlap of the span with the window, whichever way the span runs.
        float low = Math.max(Math.min(a0, a1), min), high = Math.min(Math.max(a0, a1), max);
        if (high <= low) return null;
        // A mirrored span (a0 > a1) stays mirrored by starting from high.
        float from = a0 <= a1 ? low : high, to = a0 <= a1 ? high : low;
        float length = a1 - a0;
        // Texture coordinates are interpolated linearly. Example: span 0..100 over t 0..32 cut to
        // 0..75 gives t 0..24; the same span reversed (100..0) gives from 75, to 0 and texture
        // 0.25 of the way along. length is never zero, because add rejects regions with equal
        // endpoints.
        return new float[] {from, to, t0 + (t1 - t0) * (from - a0) / length, t0 + (t1 - t0) * (to - a0) / length};
    }

    private static void add(List<Region> regions, Region region) {
        // Regions with no area on screen or in the texture are dropped silently rather than
        // counted.
        if (region.x0() == region.x1() || region.y0() == region.y1() || region.u0() == region.u1() || region.v0() == region.v1()) return;
        // Throws at the cap instead of truncating, so an oversized image fails as a whole.
        if (regions.size() >= MAX_REGIONS) throw new IllegalArgumentException("Native UI image regions exceed limits");
        regions.add(region);
    }
}
