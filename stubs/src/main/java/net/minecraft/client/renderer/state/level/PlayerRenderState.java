/*
 * Stand-in for Minecraft's PlayerRenderState (plain stand-in of the host, see README): the local player's part of a
 * frame: its avatar's render state (for the first-person hands).
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public final AvatarRenderState avatarRenderState = new AvatarRenderState();
}
