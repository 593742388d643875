/*
 * Replacement of extended ViaBedrock's NativeActorBoundsMessage, written from the mod's calls: an actor's unscaled
 * width and height (null: not sent) for one lifetime.
 */
package net.raphimc.viabedrock.api.model;

import java.util.UUID;

public record NativeActorBoundsMessage(UUID uuid, UUID lifetime, Float width, Float height) {
    /// Largest scaled dimension accepted.
    private static final float MAX_DIMENSION = 1.0E9F;

    /// The dimension times the actor's scale; IllegalArgumentException when either or the result is unusable.
    public static float scaledDimension(final float dimension, final float scale) {
        final float scaled = dimension * scale;
        if (!Float.isFinite(dimension) || !Float.isFinite(scale) || dimension < 0.0F || scale < 0.0F
                || !Float.isFinite(scaled) || scaled >= MAX_DIMENSION) {
            throw new IllegalArgumentException("Unusable actor dimension " + dimension + " at scale " + scale);
        }
        return scaled;
    }
}
