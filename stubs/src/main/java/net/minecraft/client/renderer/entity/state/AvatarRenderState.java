/*
 * Stand-in for Minecraft's AvatarRenderState (plain stand-in of the host, see README): the render state of a
 * player-shaped entity.
 */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends LivingEntityRenderState {
}
