/*
 * Stand-in for Minecraft's RandomSource (plain stand-in of the host, see README): a source of random numbers.
 */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    /// A new source seeded from the clock.
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(final long seed) {
        final Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public int nextInt(final int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }
        };
    }

    float nextFloat();

    int nextInt(int bound);

    double nextGaussian();
}
