/*
 * Recolors Bedrock persona texture pieces with tint colors from marketplace pack metadata and a
 * character profile. skinColor resolves one skin tint across the equipped packs. palette pairs a
 * piece's authored base colors with the colors chosen for it, and apply runs blend over every
 * pixel, reading the tint map's four channels as weights for the four palette slots. blend moves
 * each weighted pixel from its authored base toward the selected color through transfer, which
 * mixes an HSL difference, a CIE LCh shift and an overlay-style contrast term. Malformed JSON
 * values raise IOException instead of being skipped.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

final class BedrockPersonaTint {

    /**
     * Turns an 8-bit channel into the 0..1 range used by color, so 255 becomes 1.
     */
    private static final float BYTE_SCALE = 1F / 255F;

    private BedrockPersonaTint() {
    }

    /**
     * Returns the skin tint as an ARGB int, or null when no pack that has a recipe for this slot
     * carries persona_skin metadata. Packs with no recipe for the slot are ignored. Every
     * persona_skin metadata found must be equal, so the same skin seen in two packs is accepted
     * while two different ones throw.
     */
    static @Nullable Integer skinColor(
        final BedrockCharacterProfiles.Slot slot,
        final Map<String, BedrockMarketplaceAssets.Pack> packs
    ) throws IOException {
        JsonObject skin = null;
        for (final BedrockMarketplaceAssets.Pack pack : packs.values()) {
            if (BedrockPersonaProfile.recipes(pack, slot).isEmpty()) {
                continue;
            }
            for (final JsonObject metadata : BedrockPersonaSources.metadata(pack)) {
                if (
                    metadata.has("piece_type")
                        && "persona_skin".equals(metadata.get("piece_type").getAsString())
                ) {
                    if (skin != null && !skin.equals(metadata)) {
                        throw new IOException("The equipped skin tint assets are ambiguous");
                    }
                    skin = metadata;
                }
            }
        }
        // For a plain string tint_color, channels puts the same color in all four slots, so index
        // 0 is that color; a missing tint_color yields 0.
        if (skin == null) {
            return null;
        }
        // The profile color takes precedence only when the package permits skin tinting.
        return allowsOverride(skin) ? parseColor(slot.skinColor()) : channels(skin.get("tint_color"))[0];
    }

    /**
     * Builds the authored and selected four-slot palettes for one texture piece. A 0 in selected
     * marks a slot that blend leaves untinted. Capes therefore get no tint, and a skin piece is
     * tinted only when its metadata allows the override, then with the profile color in every
     * slot.
     */
    static Palette palette(
        final BedrockPersonaSources.Texture texture,
        final BedrockCharacterProfiles.Slot slot,
        final JsonObject recipe,
        final @Nullable Integer skinColor
    ) throws IOException {
        final JsonObject metadata = texture.metadata();
        // A missing tint_base_color gives four zero slots.
        final int[] authored = channels(metadata.get("tint_base_color"));
        // Pieces without a type get an empty string, so they take the generic branch.
        final String type = metadata.has("piece_type") ? metadata.get("piece_type").getAsString() : "";
        final int[] selected;
        if ("persona_capes".equals(type)) {
            selected = new int[4];
        } else if ("persona_skin".equals(type)) {
            selected = new int[4];
            if (allowsOverride(metadata)) {
                Arrays.fill(selected, parseColor(slot.skinColor()));
            }
        } else {
            // Pieces without an explicit tint color fall back to the authored base color.
            final JsonElement tint = metadata.get("tint_color");
            // The clone is needed because selected is changed below, while authored must keep the
            // base colors for blend.
            selected = tint != null && !tint.isJsonNull() ? channels(tint) : authored.clone();
            // The recipe's col array must hold exactly four hex strings, and it replaces every
            // slot. For example, ["#FF0000","#0","#0","#0"] tints slot 0 opaque red and leaves
            // slots 1 to 3 untinted.
            if (allowsOverride(metadata) && recipe.has("col")) {
                final JsonArray colors = recipe.getAsJsonArray("col");
                if (colors.size() != 4) {
                    throw new IOException("A persona piece has an incomplete tint group");
                }
                for (int i = 0; i < 4; i++) {
                    selected[i] = parseColor(colors.get(i).getAsString());
                }
            }
            // When a skin color was resolved, slot 3 takes it, even over a col entry.
            if (skinColor != null) {
                selected[3] = skinColor;
            }
        }
        return new Palette(authored, selected);
    }

    /**
     * A missing or JSON null flag means the override is allowed. Any value other than a JSON
     * boolean throws.
     */
    static boolean allowsOverride(final JsonObject metadata) throws IOException {
        final JsonElement value = metadata.get("allow_tint_override");
        if (value == null || value.isJsonNull()) {
            return true;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("A persona piece has an invalid tint override flag");
        }
        return value.getAsBoolean();
    }

    /**
     * authored holds the four colors the piece was drawn with and selected the four to tint
     * toward; 0 in selected means leave that slot as drawn.
     */
    record Palette(int[] authored, int[] selected) {
    }

    /**
     * Produces a new ARGB image the size of the source. Without a tint map every mask is 0, so all
     * weights are zero and each pixel keeps its drawn color.
     */
    static BufferedImage apply(final BedrockPersonaSources.Texture source, final Palette palette) {
        final BufferedImage image = source.image();
        final BufferedImage result = new BufferedImage(
            image.getWidth(),
            image.getHeight(),
            BufferedImage.TYPE_INT_ARGB
        );
        // Memoizes blend results per distinct pixel and mask pair. Once the cache holds 16,384
        // entries, new results are still computed but no longer stored.
        final Map<Long, Integer> cache = new HashMap<>();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int pixel = image.getRGB(x, y);
                final int mask = source.tintMap() == null ? 0 : source.tintMap().getRGB(x, y);
                // The mask fills the upper 32 bits and the pixel the lower 32. toUnsignedLong
                // stops a negative pixel's sign extension from overwriting the mask half.
                final long key = ((long) mask << 32) | Integer.toUnsignedLong(pixel);
                Integer value = cache.get(key);
                if (value == null) {
                    // A background of 0 is fully transparent, so the result keeps the source alpha
                    // and its RGB is scaled by that alpha.
                    value = blend(0, pixel, mask, palette.authored(), palette.selected());
                    if (cache.size() < 16_384) {
                        cache.put(key, value);
                    }
                }
                result.setRGB(x, y, value);
            }
        }
        return result;
    }

    /**
     * Reads a tint value as four slot colors. Null gives zeros, a plain string fills all four
     * slots with one color, and an object maps r_color, g_color, b_color and a_color to slots 0 to
     * 3, leaving absent keys at 0.
     */
    private static int[] channels(final JsonElement value) throws IOException {
        final int[] result = new int[4];
        if (value == null || value.isJsonNull()) {
            return result;
        }
        if (value.isJsonPrimitive()) {
            Arrays.fill(result, parseColor(value.getAsString()));
            return result;
        }
        final String[] names = {"r_color", "g_color", "b_color", "a_color"};
        final JsonObject object = value.getAsJsonObject();
        for (int i = 0; i < names.length; i++) {
            if (object.has(names[i])) {
                result[i] = parseColor(object.get(names[i]).getAsString());
            }
        }
        return result;
    }

    /**
     * Accepts "#0" as 0 and "#RRGGBB" as opaque, so "#FF0000" becomes 0xFFFF0000. Eight hex digits
     * are read alpha first, so "#80FF0000" stays 0x80FF0000. Anything else, including null,
     * throws.
     */
    static int parseColor(final String value) throws IOException {
        if ("#0".equals(value)) {
            return 0;
        }
        if (value == null || !value.matches("#[a-fA-F0-9]{6}(?:[a-fA-F0-9]{2})?")) {
            throw new IOException("A persona piece has an invalid tint color");
        }
        // Parsing as a long lets eight digits above 0x7FFFFFFF fit; the cast then keeps the low 32
        // bits.
        final int parsed = (int) Long.parseLong(value.substring(1), 16);
        return value.length() == 7 ? parsed | 0xff000000 : parsed;
    }

    /**
     * Mixes a tinted source pixel over the background. The mask's red, green, blue and alpha are
     * the weights of slots 0 to 3, and base is their weighted authored color. For example, mask
     * 0x00FF0000 gives weights 1, 0, 0, 0, so base is authored[0] and no weight is left over. The
     * result is then the pixel transferred toward selected[0], or the pixel itself when
     * selected[0] is 0.
     */
    static int blend(final int background, final int source, final int mask, final int[] authored, final int[] selected) {
        // A fully transparent source pixel returns the background untouched.
        if (source >>> 24 == 0) {
            return background;
        }
        final float[] weights = color(mask);
        final float[] base = new float[4];
        final float[] pixel = color(source);
        final float[] under = color(background);
        final float covered = weights[0] + weights[1] + weights[2] + weights[3];
        // Avoids dividing by zero when the mask is empty. base is then all zeros and no slot is
        // transferred.
        final float divisor = covered <= 0 ? 1 : covered;
        final float[][] originals = new float[4][];
        for (int i = 0; i < 4; i++) {
            originals[i] = color(authored[i]);
        }
        for (int component = 0; component < 4; component++) {
            base[component] = (originals[3][component] * weights[3]
                + originals[2][component] * weights[2] + originals[1][component] * weights[1]
                + originals[0][component] * weights[0]) / divisor;
        }
        final float[][] transferred = new float[4][];
        for (int i = 0; i < 4; i++) {
            transferred[i] = weights[i] > 0 && selected[i] != 0 ? transfer(pixel, base, color(selected[i])) : pixel;
        }
        // Weight not claimed by any slot keeps the untinted pixel. When the weights sum past 1,
        // the remainder is 0 and dividing by total turns them into an average.
        final float remainder = Math.max(0, 1 - covered);
        final float total = remainder + covered;
        final float[] result = new float[4];
        // Only RGB is tinted; alpha is composited separately below.
        for (int component = 0; component < 3; component++) {
            final float tinted = (weights[3] * transferred[3][component]
                + weights[2] * transferred[2][component]
                + weights[1] * transferred[1][component]
                + weights[0] * transferred[0][component]
                + pixel[component] * remainder) / total;
            result[component] = tinted * pixel[3] + under[component] * (1 - pixel[3]);
        }
        // Source-over alpha compositing.
        result[3] = under[3] * (1 - pixel[3]) + pixel[3];
        return argb(result);
    }

    /**
     * Applies to target the offset that source has from base. A pixel equal to base gives a zero
     * HSL difference, a zero LCh shift and brightness 0.5, whose contrast term is target itself,
     * so the result is target. vivid favors the contrast term for high-chroma targets, and pale
     * favors the LCh shift for light ones.
     */
    private static float[] transfer(final float[] source, final float[] base, final float[] target) {
        float[] difference = hsl(base[0] - source[0], base[1] - source[1], base[2] - source[2]);
        final float[] reference = hsl(base[0], base[1], base[2]);
        // Scales the difference's saturation by smoothed values of base's hue and saturation.
        difference[1] *= smooth(reference[1]) * 0.5F + smooth(reference[0]) * 0.5F;
        difference = rgb(difference);

        final float[] sourceLch = lch(source);
        final float[] baseLch = lch(base);
        final float[] targetLch = lch(target);
        final float[] perceptual = fromLch(
            sourceLch[0] - baseLch[0] + targetLch[0],
            sourceLch[1] - baseLch[1] + targetLch[1],
            sourceLch[2] - baseLch[2] + targetLch[2]
        );
        // Brightness at or above 0.5 screens target, and below 0.5 multiplies it. The source alpha
        // is kept.
        final float brightness = luma(source) - luma(base) + 0.5F;
        final float pale = smooth((target[0] + target[2] + target[1]) / 3F);
        final float vivid = smooth(targetLch[1] / 133.81587F);
        final float[] result = new float[4];
        for (int i = 0; i < 3; i++) {
            final float contrast = brightness >= 0.5F
                ? 1 - (1 - target[i]) * (1 - brightness + (1 - brightness))
                : (brightness + brightness) * target[i];
            result[i] = vivid * contrast + (1 - vivid)
                * (perceptual[i] * pale + (1 - pale) * (target[i] - difference[i]));
        }
        result[3] = source[3];
        return result;
    }

    /**
     * Rec. 601 luma weights applied to red, green and blue.
     */
    private static float luma(final float[] color) {
        return 0.114F * color[2] + 0.587F * color[1] + 0.299F * color[0];
    }

    /**
     * Smoothstep 3v² − 2v³, giving 0 at 0, 0.5 at 0.5 and 1 at 1.
     */
    private static float smooth(final float value) {
        return (3 - (value + value)) * value * value;
    }

    /**
     * Converts RGB to HSL with hue as a fraction of a turn. Grey input returns hue and saturation
     * 0.
     */
    private static float[] hsl(final float red, final float green, final float blue) {
        final float min = Math.min(red, Math.min(green, blue));
        final float max = Math.max(red, Math.max(green, blue));
        final float range = max - min;
        final float sum = min + max;
        final float lightness = 0.5F * sum;
        if (range == 0) {
            return new float[]{0, 0, lightness};
        }
        final float saturation = range / (lightness < 0.5F ? sum : 2 - sum);
        float r = (0.5F * range + (max - red) / 6F) / range;
        float g = (0.5F * range + (max - green) / 6F) / range;
        float b = (0.5F * range + (max - blue) / 6F) / range;
        float hue;
        if (blue == max) {
            hue = g - r + 2F / 3F;
        } else if (green == max) {
            hue = r - b + 1F / 3F;
        } else {
            hue = b - g;
        }
        return new float[]{wrap(hue), saturation, lightness};
    }

    /**
     * Inverse of hsl: each channel samples the hue ramp one third of a turn apart.
     */
    private static float[] rgb(final float[] hsl) {
        final float lightness = hsl[2];
        final float saturation = hsl[1];
        if (saturation == 0) {
            return new float[]{lightness, lightness, lightness};
        }
        final float high = lightness >= 0.5F
            ? lightness + saturation - saturation * lightness
            : (1 + saturation) * lightness;
        final float low = lightness + lightness - high;
        return new float[]{
            hue(low, high, hsl[0] + 1F / 3F),
            hue(low, high, hsl[0]),
            hue(low, high, hsl[0] - 1F / 3F)
        };
    }

    /**
     * Piecewise-linear ramp over one turn: rising in the first sixth, high until one half, falling
     * until two thirds, then low.
     */
    private static float hue(final float low, final float high, float hue) {
        hue = wrap(hue);
        if (hue * 6 < 1) {
            return low + (high - low) * 6 * hue;
        }
        if (hue + hue < 1) {
            return high;
        }
        if (3 * hue < 2) {
            return low + (2F / 3F - hue) * (high - low) * 6;
        }
        return low;
    }

    /**
     * Shifts by at most one turn, so only values within one unit of 0..1 are brought back into
     * range.
     */
    private static float wrap(float hue) {
        if (hue < 0) {
            hue++;
        }
        if (hue > 1) {
            hue--;
        }
        return hue;
    }

    /**
     * Converts sRGB to CIE LCh with the D65 white point: lightness, chroma, and hue angle in
     * radians from atan2.
     */
    private static float[] lch(final float[] color) {
        final float r = linear(color[0]);
        final float g = linear(color[1]);
        final float b = linear(color[2]);
        final float x = lab((0.1805F * b + 0.3576F * g + 0.4124F * r) * 100F / 95.047F);
        final float y = lab((0.0722F * b + 0.7152F * g + 0.2126F * r) * 100F / 100F);
        final float z = lab((0.9505F * b + 0.1192F * g + 0.0193F * r) * 100F / 108.883F);
        final float a = 500F * (x - y);
        final float bb = 200F * (y - z);
        return new float[]{116F * y - 16F, (float) Math.sqrt(a * a + bb * bb), (float) Math.atan2(bb, a)};
    }

    /**
     * sRGB decode to linear light.
     */
    private static float linear(final float color) {
        return color <= 0.04045 ? color / 12.92F : (float) Math.pow((color + 0.055F) / 1.055F, 2.4F);
    }

    private static float lab(final float value) {
        return value <= 0.008856F ? 7.787F * value + 16F / 116F : (float) Math.pow(value, 1F / 3F);
    }

    /**
     * Inverse of lch back to gamma-encoded sRGB. Values are not clamped here; channel clamps them
     * later.
     */
    private static float[] fromLch(final float lightness, final float chroma, final float hue) {
        final float fy = (lightness + 16F) / 116F;
        final float fx = fy + (float) Math.cos(hue) * chroma / 500F;
        final float fz = fy + (float) Math.sin(hue) * chroma / -200F;
        final float x = 95.047F * inverseLab(fx) / 100F;
        final float y = 100F * inverseLab(fy) / 100F;
        final float z = 108.883F * inverseLab(fz) / 100F;
        return new float[]{
            srgb(3.2406F * x - 1.5372F * y - 0.4986F * z),
            srgb(-0.9689F * x + 1.8758F * y + 0.0415F * z),
            srgb(0.0557F * x - 0.204F * y + 1.057F * z)
        };
    }

    private static float inverseLab(final float value) {
        final float cube = value * value * value;
        return cube <= 0.008856F ? (value - 16F / 116F) / 7.787F : cube;
    }

    /**
     * Linear light to sRGB encode.
     */
    private static float srgb(final float color) {
        return color <= 0.0031308
            ? 12.92F * color
            : 1.055F * (float) Math.pow(color, 1F / 2.4F) - 0.055F;
    }

    /**
     * Splits an ARGB int into [red, green, blue, alpha] in 0..1, so index 0 is red and index 3 is
     * alpha.
     */
    private static float[] color(final int argb) {
        return new float[]{
            ((argb >>> 16) & 0xff) * BYTE_SCALE,
            ((argb >>> 8) & 0xff) * BYTE_SCALE,
            (argb & 0xff) * BYTE_SCALE,
            (argb >>> 24) * BYTE_SCALE
        };
    }

    private static int argb(final float[] color) {
        return channel(color[3]) << 24 | channel(color[0]) << 16
            | channel(color[1]) << 8 | channel(color[2]);
    }

    /**
     * Clamps to 0..1 and truncates, so 0.5 becomes 127, not 128.
     */
    private static int channel(final float value) {
        return (int) (Math.min(1, Math.max(0, value)) * 255F);
    }
}
