/*
 * Converts a laid-out progress-bar node into colored rectangles. It reads boolean options from the
 * node's property_bag and checks the matching visibility flag. It then computes the filled
 * fraction and snaps the edges to the pixel grid for the given scale. It returns an optional drop
 * shadow, a background and a fill, in that list order. Color packs its float channels into an ARGB
 * int.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.List;

final class NativeInventoryProgress {
    private NativeInventoryProgress() {
    }

    /**
     * Durability bars check touch_progress_bar_visible instead of progress_bar_visible. A hidden
     * bar returns an empty list before the amounts are validated.
     */
    static List<Quad> quads(final NativeUiLayout.Box box, final float alpha, final float scale) {
        final NativeUiScene.Node node = box.node();
        final JsonObject bag = node.properties().has("property_bag")
                ? node.properties().getAsJsonObject("property_bag")
                : new JsonObject();
        final boolean storage = flag(bag, "is_storage_bar");
        final boolean durability = flag(bag, "is_durability");
        if (!node.flag(durability ? "touch_progress_bar_visible" : "progress_bar_visible", false)) {
            return List.of();
        }
        final float total = node.number("progress_bar_total_amount", 0.0F);
        final float current = node.number("progress_bar_current_amount", 0.0F);
        if (!Float.isFinite(scale) || scale <= 0.0F || total <= 0.0F || current < 0.0F) {
            throw new IllegalArgumentException("Unsupported native inventory progress input");
        }
        // The fraction is capped at 1 and cannot be negative because negative current was
        // rejected. For example, 30 of 40 gives 0.75.
        final float fraction = Math.min(current / total, 1.0F);
        final boolean shadow = flag(bag, "drop_shadow");
        final float x = box.bounds().x();
        final float y = box.bounds().y();
        // A shadow enlarges the box by one unit on each axis. The background and fill are drawn
        // one unit short at the right and bottom, leaving a one-unit shadow strip on those edges.
        final float width = box.bounds().width() + (shadow ? 1 : 0);
        final float height = box.bounds().height() + (shadow ? 1 : 0);
        // quantize truncates toward zero in scaled units. For example, x = 10.3 at scale 2 becomes
        // (int) 20.6 / 2 = 10.0.
        final float left = quantize(x, scale);
        final float top = quantize(y, scale);
        final float right = quantize(x + width, scale);
        final float bottom = quantize(y + height, scale);
        final List<Quad> result = new ArrayList<>();
        if (shadow) {
            result.add(quad(left, top, right, bottom, new Color(0.0F, 0.0F, 0.0F, alpha)));
        }
        final Color background = durability
                ? new Color(0.0F, 0.0F, 0.0F, alpha)
                : color(node, "secondary_color", 0.3F, 0.3F, 0.3F, alpha);
        result.add(quad(left, top, right - (shadow ? 1 : 0), bottom - (shadow ? 1 : 0), background));
        float end = quantize(x + fraction * width, scale);
        // With a shadow, the fill is pulled back so it ends at least one unit before the right
        // edge, like the background.
        if (shadow && right - end < 1.0F) {
            end = right - 1.0F;
        }
        // The round_value and storage options replace the end computed above. They measure from
        // the unsnapped x.
        if (flag(bag, "round_value")) {
            end = x + (float) Math.floor(width * fraction);
        }
        if (storage) {
            // A storage bar always shows at least one unit. With width 20, fraction 0 gives
            // floor(1) = 1, fraction 0.5 gives floor(10.5) = 10, and fraction 1 gives 20.
            end = x + Math.min(width, (float) Math.floor((width - 1.0F) * fraction + 1.0F));
        }
        final Color fill;
        if (durability) {
            // The color runs from red to green through yellow. Fraction 0.25 gives (1, 0.5), 0.5
            // gives (1, 1), and 1 gives (0, 1).
            fill = new Color(Math.min(1.0F, 2.0F - 2.0F * fraction), Math.min(1.0F, 2.0F * fraction), 0.0F, alpha);
        } else if (storage && fraction == 1.0F && node.properties().has("full_storage_color")) {
            fill = color(node, "full_storage_color", 1.0F, 0.4F, 0.4F, alpha);
        } else {
            fill = color(node, "primary_color", 0.0F, 1.0F, 0.0F, alpha);
        }
        result.add(quad(left, top, end, bottom - (shadow ? 1 : 0), fill));
        return List.copyOf(result);
    }

    private static boolean flag(final JsonObject bag, final String name) {
        final JsonElement value = bag.get(name);
        // Only a JSON boolean true counts. A string "true" or a missing entry counts as false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    private static float quantize(final float value, final float scale) {
        return (int) (value * scale) / scale;
    }

    private static Quad quad(final float x, final float y, final float right, final float bottom, final Color color) {
        return new Quad(new NativeUiLayout.Rect(x, y, right - x, bottom - y), color);
    }

    private static Color color(
            final NativeUiScene.Node node,
            final String name,
            final float red,
            final float green,
            final float blue,
            final float alpha
    ) {
        // Components 0 to 2 of the named vector property supply red, green and blue, with the
        // given defaults. Alpha always comes from the caller.
        return new Color(
                NativeUiLayout.vector(node, name, 0, red),
                NativeUiLayout.vector(node, name, 1, green),
                NativeUiLayout.vector(node, name, 2, blue),
                alpha
        );
    }

    record Quad(NativeUiLayout.Rect bounds, Color color) {
    }

    record Color(float red, float green, float blue, float alpha) {
        int argb() {
            // Each channel is clamped to 0..1, scaled to 255 and rounded. Red 1, green 0.5, blue 0
            // and alpha 1 pack to 0xFFFF8000, since 127.5 rounds to 128.
            return Math.round(Math.clamp(alpha, 0.0F, 1.0F) * 255.0F) << 24
                    | Math.round(Math.clamp(red, 0.0F, 1.0F) * 255.0F) << 16
                    | Math.round(Math.clamp(green, 0.0F, 1.0F) * 255.0F) << 8
                    | Math.round(Math.clamp(blue, 0.0F, 1.0F) * 255.0F);
        }
    }
}
