package com.viaversion.viafabricplus.bedrock.render;

/// Bedrock-style smoothing of the player body yaw.
public final class BedrockPlayerBodyRotation {
    private BedrockPlayerBodyRotation() {
    }

    /// Advances one smoothed body yaw using plain Java-compatible primitives.
    ///
    /// `velocityX` is the horizontal X delta and `velocityZ` is the horizontal Z
    /// delta. The body turns 30% toward its target each tick and is kept within
    /// 75 degrees of the head, easing back once it passes 50 degrees.
    public static float tick(
        final float body,
        final float targetHead,
        final float velocityX,
        final float velocityZ,
        final boolean moving,
        final boolean ridden
    ) {
        float target = body;
        // Below 0.05 horizontal speed, the target stays the current body yaw.
        if ((float) Math.sqrt(velocityZ * velocityZ + velocityX * velocityX) > 0.05f) {
            // Converts radians to degrees, minus 90. Example: motion only along +Z gives 90 - 90 =
            // 0.
            target = (float) Math.atan2(velocityZ, velocityX) * 57.295776f - 90f;
        }
        if (moving) {
            target = targetHead;
        }
        float next = body + wrap(target - body) * 0.3f;
        // A ridden body skips the head clamp and keeps only the 30% easing.
        if (ridden) {
            return wrap(next);
        }
        float relative = Math.clamp(wrap(targetHead - next), -75f, 75f);
        final float excess = Math.abs(relative) - 50f;
        // Example: relative 70 gives excess 20, so relative becomes 70 - 15 = 55.
        if (excess > 0f) {
            relative += relative > 0f ? -(excess * 0.75f) : excess * 0.75f;
        }
        return wrap(targetHead - relative);
    }

    /**
     * Maps into [-180, 180). Example: 190 becomes -170.
     */
    private static float wrap(final float degrees) {
        float wrapped = (degrees + 180f) % 360f;
        if (wrapped < 0f) {
            wrapped += 360f;
        }
        return wrapped - 180f;
    }
}
