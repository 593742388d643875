/*
 * Keeps a one-element float array per thread, where NaN means no override. bind sets a value, runs
 * the action and restores the previous value, so nested binds unwind in order.
 */
package com.viaversion.viafabricplus.bedrock.render;

/// Thread-local alpha cutoff override, active only while a bound action runs.
public final class BedrockShaderAlpha {
    /**
     * The array is changed in place, so bind never needs ThreadLocal.set.
     */
    private static final ThreadLocal<float[]> REFERENCE = ThreadLocal.withInitial(() -> new float[]{Float.NaN});

    private BedrockShaderAlpha() {
    }

    public static float reference(final float fallback) {
        final float value = REFERENCE.get()[0];
        return Float.isNaN(value) ? fallback : value;
    }

    public static void bind(final float reference, final Runnable action) {
        final float[] current = REFERENCE.get();
        final float previous = current[0];
        current[0] = reference;
        try {
            action.run();
        } finally {
            current[0] = previous;
        }
    }
}
