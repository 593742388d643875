/*
 * Stand-in for Minecraft's LivingEntityRenderState (plain stand-in of the host, see README): a living entity's render
 * state: its body's yaw, its head's yaw relative to the body, its pitch and its scale.
 */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
}
