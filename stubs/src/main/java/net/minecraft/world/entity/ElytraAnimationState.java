/*
 * Stand-in for Minecraft's ElytraAnimationState (plain stand-in of the host, see README): a mixin target; the host
 * animates nothing.
 */
package net.minecraft.world.entity;

public class ElytraAnimationState {
    private float rotX;
    private float rotY;
    private float rotZ;
    private float rotXO;
    private float rotYO;
    private float rotZO;
}
