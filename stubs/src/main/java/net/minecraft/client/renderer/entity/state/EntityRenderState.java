/*
 * Stand-in for Minecraft's EntityRenderState (plain stand-in of the host, see README): what a renderer draws of an
 * entity in a frame: its place, its packed light, its age in ticks (partial tick included), whether it is invisible,
 * its outline colour (0: none), where its name tag hangs (null: no name tag) and its shadow's radius.
 */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public int lightCoords = 0x00F000F0;
    public float ageInTicks;
    public boolean isInvisible;
    public int outlineColor;
    public Vec3 nameTagAttachment;
    public float shadowRadius;
}
