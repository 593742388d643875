/*
 * Replacement of extended ViaBedrock's BedrockTrigonometry, written from the mod's calls: sine and cosine of radians
 * as Bedrock's game code takes them, from a table of 65536 steps per turn.
 */
package net.raphimc.viabedrock.api.util;

public final class BedrockTrigonometry {
    private static final int STEPS = 65536;
    private static final float[] SINE = new float[STEPS];

    static {
        for (int i = 0; i < STEPS; i++) {
            SINE[i] = (float) Math.sin(i * Math.PI * 2.0 / STEPS);
        }
    }

    private BedrockTrigonometry() {
    }

    public static float sine(final float radians) {
        return SINE[step(radians)];
    }

    public static float cosine(final float radians) {
        return SINE[step(radians) + STEPS / 4 & STEPS - 1];
    }

    private static int step(final float radians) {
        return (int) (radians * (STEPS / (2.0 * Math.PI))) & STEPS - 1;
    }
}
