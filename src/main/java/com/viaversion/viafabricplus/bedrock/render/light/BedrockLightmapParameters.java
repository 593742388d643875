/*
 * Holds one frame's lightmap inputs and writes them into a std140 uniform buffer. The block is
 * seven vec4s: the sky color, the 16 brightness levels, four scalar factors, and the neutral-sky
 * flag padded out to a full vec4. Levels wraps its own copy of exactly 16 floats and compares by
 * content.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;
import java.util.Arrays;

public record BedrockLightmapParameters(
        Levels levels,
        Color skyColor,
        float skyFactor,
        float gammaFactor,
        float darknessPulse,
        float nightVision,
        boolean neutralSky
) {

    /**
     * Seven vec4s. write must emit exactly 28 floats in the same order, or the buffer size and
     * contents fall out of step.
     */
    public static final int UNIFORM_SIZE = new Std140SizeCalculator()
            .putVec4()
            .putVec4()
            .putVec4()
            .putVec4()
            .putVec4()
            .putVec4()
            .putVec4()
            .get();

    /**
     * Order: color, then levels 0..15, then sky factor, gamma, darkness pulse and night vision.
     * Last come the neutral-sky flag as 1.0 or 0.0 and three zero floats that fill the final vec4.
     */
    public void write(final ByteBuffer buffer) {
        final var builder = Std140Builder.intoBuffer(buffer);
        putColor(builder, skyColor);
        for (int index = 0; index < 16; index++) builder.putFloat(levels.at(index));
        builder.putFloat(skyFactor).putFloat(gammaFactor).putFloat(darknessPulse).putFloat(nightVision);
        builder.putFloat(neutralSky ? 1.0F : 0.0F).putFloat(0.0F).putFloat(0.0F).putFloat(0.0F);
    }

    private static void putColor(final Std140Builder builder, final Color color) {
        builder.putFloat(color.red).putFloat(color.green).putFloat(color.blue).putFloat(color.alpha);
    }

    public record Color(float red, float green, float blue, float alpha) {
    }

    public static final class Levels {

        private final float[] values;

        /**
         * Any length other than 16 is rejected. The array is cloned, so later changes by the
         * caller do not reach this instance.
         */
        public Levels(final float[] values) {
            if (values.length != 16) {
                throw new IllegalArgumentException("Lightmap requires 16 brightness levels");
            }
            this.values = values.clone();
        }

        /**
         * Only 0..15 are valid. Any other index throws from the array access.
         */
        public float at(final int level) {
            return this.values[level];
        }

        /**
         * Compares by element values, so two instances built from equal arrays are equal and hash
         * the same.
         */
        @Override
        public boolean equals(final Object other) {
            return other instanceof Levels levels && Arrays.equals(this.values, levels.values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this.values);
        }
    }
}
