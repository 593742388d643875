/*
 * Stand-in for Minecraft's CameraRenderState (plain stand-in of the host, see README): where the camera is and how it
 * is turned in a frame.
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Quaternionf orientation = new Quaternionf();
}
