/*
 * Stand-in for Minecraft's LightmapRenderState (plain stand-in of the host, see README): what the lightmap is made from
 * in a frame (the brightness option, the darkness effect's scale, the sky's light factor) and whether it must be
 * made again.
 */
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public boolean needsUpdate;
    public float brightness;
    public float darknessEffectScale;
    public float skyFactor;
}
