/*
 * Stand-in for Minecraft's LivingEntityRenderState (plain stand-in of the host, see README): a living entity's render
 * state: its body's yaw, its head's yaw relative to the body, its pitch, its scale, its walking animation (distance
 * walked and speed), the direction of the bed it sleeps in (null: awake) and how long it has been dying.
 */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.core.Direction;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public Direction bedOrientation;
    public float deathTime;
}
