/*
 * Supplies the first-person near plane and field of view.
 */
package com.viaversion.viafabricplus.bedrock.render;

final class BedrockFirstPersonProjection {
    static final float NEAR_PLANE = 0.025F;

    private BedrockFirstPersonProjection() {
    }

    static float fieldOfView(
            final boolean enabled,
            final boolean underwater,
            final boolean alive,
            final int deathTime,
            final float partialTick
    ) {
        float fov = 70F;
        if (enabled) {
            if (underwater) {
                // Scales 70 down to 60.
                fov = fov * 60F / 70F;
            }
            if (!alive) {
                // The short cast truncates deathTime. At time 0 the curve is 1, so the divisor is
                // 1; at time 500 the curve is 0.5, which divides the field of view by 2. The
                // result is always clamped to between 5 and 130.
                final float time = (short) deathTime + partialTick;
                final float curve = 500F / (time + 500F);
                fov /= 2F * (1F - curve) + 1F;
            }
        }
        return Math.clamp(fov, 5F, 130F);
    }
}
