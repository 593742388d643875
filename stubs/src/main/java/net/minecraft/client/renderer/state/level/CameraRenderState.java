/*
 * Stand-in for Minecraft's CameraRenderState (plain stand-in of the host, see README): where the camera is and how it
 * is turned in a frame, whether it looks from the player's eyes or takes a panorama, what it is in (for fog) and the
 * partial tick its entity was placed at.
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Quaternionf orientation = new Quaternionf();
    public boolean isFirstPerson;
    public boolean isPanoramicMode;
    public FogType fogType = FogType.NONE;
    public float cameraEntityPartialTicks;
}
