/*
 * Accumulates horizontal distance walked per tick and owns the view bobbing state that tickView
 * updates. Provider lets an object expose its instance. sample projects the distance past its
 * current value by frameAlpha times the last tick's step, then scales it by 0.6.
 */
package com.viaversion.viafabricplus.bedrock.render;

public final class BedrockWalkingAnimation {

    public interface Provider {
        BedrockWalkingAnimation bedrockWalkingAnimation();
    }

    final BedrockViewBobbing viewBobbing = new BedrockViewBobbing();
    private float distance;
    private float previousDistance;

    public void tick(final float dx, final float dz) {
        previousDistance = distance;
        // Adds the straight-line horizontal step, so the distance never decreases.
        distance += (float) Math.sqrt(dx * dx + dz * dz);
    }

    public void tickView(final float x, final float y, final float z, final boolean onGround, final boolean inFluid, final boolean alive, final boolean ridingEntity) {
        viewBobbing.tick(x, y, z, onGround, inFluid, alive, ridingEntity);
    }

    public float sample(final float frameAlpha) {
        return sample(distance, previousDistance, frameAlpha);
    }

    /**
     * Example: current 10, previous 9 and alpha 0.5 give (10 + 0.5) * 0.6 = 6.3.
     */
    static float sample(final float current, final float previous, final float frameAlpha) {
        return (current + frameAlpha * (current - previous)) * 0.6F;
    }
}
