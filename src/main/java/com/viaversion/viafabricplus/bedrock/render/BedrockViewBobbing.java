/*
 * Keeps a smoothed walking bob and a vertical tilt, each with its previous tick's value for frame
 * interpolation, and turns them into a camera matrix. tick eases bob toward horizontal speed,
 * capped at 0.1, by 8% per tick. It eases tilt toward atan(-0.2 y) * 15 by 40% per tick. matrix
 * interpolates both values by frameAlpha, and transform applies sideways sway, a downward dip and
 * small rotations phased by walking distance.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.util.Mth;
import net.raphimc.viabedrock.api.util.BedrockTrigonometry;

import org.joml.Matrix4f;

final class BedrockViewBobbing {

    private float bob;
    private float previousBob;
    private float tilt;
    private float previousTilt;

    /**
     * Bob targets zero in fluid, while airborne, or when dead. While riding, bob drops to zero
     * after easing, and previousBob keeps the eased value so the camera slides down over that
     * frame. Tilt targets zero on the ground or when dead.
     */
    void tick(final float x, final float y, final float z, final boolean onGround, final boolean inFluid, final boolean alive, final boolean ridingEntity) {
        previousBob = bob;
        float targetBob = 0F;
        if (onGround && !inFluid && alive) {
            final float speed = (float) Math.sqrt(x * x + z * z);
            targetBob = speed <= 0.1F ? speed : 0.1F;
        }
        bob += (targetBob - bob) * 0.08F;
        if (ridingEntity) {
            previousBob = bob;
            bob = 0F;
        }

        previousTilt = tilt;
        final float targetTilt = onGround || !alive ? 0F : (float) Math.atan(y * -0.2F) * 15F;
        tilt += (targetTilt - tilt) * 0.4F;
    }

    Matrix4f matrix(final float walkingDistance, final float frameAlpha) {
        return transform(new Matrix4f(), walkingDistance, (bob - previousBob) * frameAlpha + previousBob, (tilt - previousTilt) * frameAlpha + previousTilt);
    }

    static Matrix4f transform(final Matrix4f result, final float walkingDistance, final float bob, final float tilt) {
        // The phase advances by π per unit of walking distance; the dip and the pitch use absolute
        // values, so they never reverse direction.
        final float phase = -walkingDistance * Mth.PI;
        final float side = BedrockTrigonometry.sine(phase) * bob;
        return result
                .translate(side * 0.65F, -Math.abs(BedrockTrigonometry.cosine(phase) * bob), 0F)
                .rotateZ(side * 3F * Mth.DEG_TO_RAD)
                .rotateX(Math.abs(bob * BedrockTrigonometry.cosine(phase - 0.2F)) * 5F * Mth.DEG_TO_RAD)
                .rotateX(tilt * Mth.DEG_TO_RAD);
    }
}
