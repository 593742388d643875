/*
 * Smooths the first-person view with a damped spring that is driven by how fast the interpolated
 * pitch and yaw are turning, and returns the spring's lagging offset rather than the view angles
 * themselves. sample measures the time since its previous call and passes it to update. The
 * smoothed turn rate, the spring position, the spring velocity and the last target angles all
 * persist between calls, so the object expects one call per rendered frame, in order.
 */
package com.viaversion.viafabricplus.bedrock.render;

final class BedrockFirstPersonCamera {
    private float previousPitch;
    private float previousYaw;
    private float angularPitch;
    private float angularYaw;
    private float pitch;
    private float yaw;
    private float velocityPitch;
    private float velocityYaw;
    /**
     * Starts at zero, so the first sample call sees the whole `now` as elapsed time, which update
     * caps at 0.2 seconds.
     */
    private double previousTime;

    Rotation sample(final float oldPitch, final float currentPitch, final float oldYaw, final float currentYaw, final float partialTick, final double now) {
        final float elapsedSeconds = (float) (now - this.previousTime);
        this.previousTime = now;
        return this.update(oldPitch, currentPitch, oldYaw, currentYaw, partialTick, elapsedSeconds);
    }

    Rotation update(final float oldPitch, final float currentPitch, final float oldYaw, final float currentYaw, final float partialTick, final float elapsedSeconds) {
        final float targetPitch = wrap(currentPitch - oldPitch) * partialTick + oldPitch;
        final float targetYaw = wrap(currentYaw - oldYaw) * partialTick + oldYaw;
        // Any elapsed time at or below one float ulp, including zero or a negative value, becomes
        // 0.2 s, so the divisions below never divide by zero; 0.5 s is also capped to 0.2.
        final float deltaSeconds = elapsedSeconds > Math.ulp(1.0F) ? Math.min(elapsedSeconds, 0.2F) : 0.2F;
        // Moving average of the turn rate in degrees per second: 80% of the old rate plus 20% of
        // the new one, held within plus or minus 50.
        this.angularPitch = clamp(this.angularPitch * 0.8F + (targetPitch - this.previousPitch) / deltaSeconds * 0.2F);
        this.angularYaw = clamp(this.angularYaw * 0.8F + wrap(targetYaw - this.previousYaw) / deltaSeconds * 0.2F);
        final float driveX = this.angularPitch * 90.0F;
        final float driveY = this.angularYaw * 90.0F;
        float remaining = deltaSeconds;
        // Integrate the damped spring in fixed substeps
        while (remaining > 0.0F) {
            // Steps are at most 1/120 s, so a capped 0.2 s frame runs roughly 24 steps.
            final float stepSeconds = Math.min(remaining, 1.0F / 120.0F);
            remaining -= stepSeconds;
            // Stiffness 900 and damping 42 pull the offset back to zero while the drive pushes it
            // out; velocity is updated before position.
            this.velocityPitch += (this.velocityPitch * -42.0F - this.pitch * 900.0F + driveX) * stepSeconds;
            this.velocityYaw += (this.velocityYaw * -42.0F - this.yaw * 900.0F + driveY) * stepSeconds;
            this.pitch += stepSeconds * this.velocityPitch;
            this.yaw += stepSeconds * this.velocityYaw;
        }
        // Negated comparisons also catch NaN, so a diverging or NaN velocity is reset while the
        // position is kept.
        if (!(Math.abs(this.velocityPitch) < 1000.0F) || !(Math.abs(this.velocityYaw) < 1000.0F)) {
            this.velocityYaw = 0.0F;
            this.velocityPitch = 0.0F;
        }
        this.previousPitch = targetPitch;
        this.previousYaw = targetYaw;
        return new Rotation(this.pitch, this.yaw);
    }

    /**
     * Maps into [-180, 180): 270 gives 450 % 360 = 90, minus 180 = -90; -270 gives -90 + 360 - 180
     * = 90.
     */
    private static float wrap(final float degrees) {
        final float wrapped = (degrees + 180.0F) % 360.0F;
        return (wrapped < 0.0F ? wrapped + 360.0F : wrapped) - 180.0F;
    }

    private static float clamp(final float value) {
        return Math.clamp(value, -50.0F, 50.0F);
    }

    record Rotation(float pitch, float yaw) {
        static final Rotation ZERO = new Rotation(0.0F, 0.0F);
    }
}
