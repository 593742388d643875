/*
 * Stand-in for Minecraft's EntityRenderState (plain stand-in of the host, see README): what a renderer draws of an
 * entity in a frame: its place and its packed light.
 */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public int lightCoords = 0x00F000F0;
}
