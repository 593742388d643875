/*
 * Stand-in for Minecraft's WalkAnimationState (plain stand-in of the host, see README): the walking animation of a
 * living entity: how far its limbs have swung (position) and how fast (speed, eased towards the movement each tick).
 */
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    /// One tick: the speed eases by the factor towards the movement (capped at 1) and the position advances by it.
    public void update(final float movement, final float factor, final float positionScale) {
        speedOld = speed;
        speed += (Math.min(movement, 1.0F) - speed) * factor;
        position += speed;
        this.positionScale = positionScale;
    }

    public float speed(final float partialTick) {
        return Math.min(speedOld + (speed - speedOld) * partialTick, 1.0F);
    }

    public float position(final float partialTick) {
        return (position - speed * (1.0F - partialTick)) * positionScale;
    }
}
