/*
 * Pure math behind the Bedrock lightmap. It holds the 16-step brightness table, with a brighter
 * copy for the nether. It also turns world time into a sky angle, and that angle into a sky
 * brightness factor and a sunrise tint. It computes the night-vision strength and the darkness
 * pulse. BedrockLightmapExtractor calls these and packs the results into parameters.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters.Color;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters.Levels;

import net.minecraft.util.Mth;

public final class BedrockLightmapMath {

    private static final float[] BRIGHTNESS = {
            0.0F, 0.017543858F, 0.037037037F, 0.058823526F,
            0.08333333F, 0.11111113F, 0.14285712F, 0.1794872F,
            0.22222225F, 0.2727273F, 0.33333334F, 0.40740743F,
            0.50000006F, 0.61904764F, 0.77777773F, 1.0F
    };
    private static final Color WHITE = new Color(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Color NO_SUNRISE = new Color(0.0F, 0.0F, 0.0F, 0.0F);
    private static final Levels OVERWORLD_LEVELS = new Levels(BRIGHTNESS);
    private static final Levels NETHER_LEVELS = netherLevels();

    private BedrockLightmapMath() {
    }

    public static Levels levels(final boolean nether) {
        return nether ? NETHER_LEVELS : OVERWORLD_LEVELS;
    }

    /**
     * Adds 0.1 to each overworld level and clamps the result to 0..1. So the first level becomes
     * 0.1 and the top level stays 1.0.
     */
    private static Levels netherLevels() {
        final float[] levels = BRIGHTNESS.clone();
        for (int index = 0; index < levels.length; index++) {
            levels[index] = Mth.clamp(levels[index] + 0.1F, 0.0F, 1.0F);
        }
        return new Levels(levels);
    }

    /**
     * The nether always gets a white color and a factor of 1, whatever the time and weather.
     */
    public static Sky sky(final boolean nether, final long time, final float rain, final float thunder) {
        if (nether) return new Sky(WHITE, 1.0F);
        final float angle = overworldAngle(time, 1.0F);
        return new Sky(sunrise(angle), skyFactor(angle, rain, thunder));
    }

    /**
     * Time is wrapped into one 24000-tick day and shifted by a quarter day, then wrapped into
     * 0..1. It is then pulled one third of the way toward a cosine-eased value. For example, time
     * 6000 with no partial tick gives fraction 0 and angle 0, and time 18000 gives angle 0.5.
     */
    public static float overworldAngle(final long time, final float partialTick) {
        float fraction = ((time % 24_000L) + partialTick) / 24_000.0F - 0.25F;
        if (fraction < 0.0F) fraction++;
        if (fraction > 1.0F) fraction--;
        final float eased = 1.0F - (Mth.cos(fraction * (float) Math.PI) + 1.0F) * 0.5F;
        return fraction + (eased - fraction) / 3.0F;
    }

    /**
     * Daylight is 1 near angle 0 and 0 near angle 0.5. Rain and thunder each scale it by up to 1 -
     * 0.3125, and the result is mapped into 0.2..1. For example, angle 0 in full rain gives 0.2 +
     * 0.8 × 0.6875 = 0.75.
     */
    public static float skyFactor(final float angle, final float rain, final float thunder) {
        final float daylight = 1.0F - Mth.clamp(1.0F - ((float) Math.cos(angle * (float) (Math.PI * 2.0)) * 2.0F + 0.2F), 0.0F, 1.0F);
        return 0.2F + 0.8F * (daylight * (1.0F - 0.3125F * thunder) * (1.0F - 0.3125F * rain));
    }

    /**
     * The tint shows only while the cosine is within ±0.4. At angle 0.25 the cosine is 0, so
     * progress is 0.5 and the result is (0.85, 0.375, 0.2, 1.0). At angle 0 it is fully
     * transparent.
     */
    public static Color sunrise(final float angle) {
        final float cosine = Mth.cos(angle * (float) (Math.PI * 2.0));
        if (Math.abs(cosine) > 0.4F) return NO_SUNRISE;
        final float progress = cosine / 0.4F * 0.5F + 0.5F;
        final float alpha = 1.0F - (1.0F - Mth.sin(progress * (float) Math.PI)) * 0.99F;
        return new Color(
                progress * 0.3F + 0.7F,
                progress * progress * 0.7F + 0.2F,
                0.2F,
                alpha * alpha
        );
    }

    /**
     * A duration of -1 or above 200 gives 1.0. Shorter durations oscillate between 0.4 and 1.0,
     * and duration 1 gives 0.7.
     */
    public static float nightVision(final int duration) {
        return duration != -1 && duration <= 200
                ? Mth.sin((duration - 1.0F) * (float) Math.PI * 0.2F) * 0.3F + 0.7F
                : 1.0F;
    }

    /**
     * Negative halves of the cosine are clamped to 0. An intensity of 0 always gives 0.
     */
    public static float darknessPulse(final long worldTick, final float partialTick, final float intensity) {
        return Math.max((float) Math.cos((worldTick - partialTick) * 0.07853982F) * 0.45F * intensity, 0.0F);
    }

    public record Sky(Color color, float factor) {
    }
}
