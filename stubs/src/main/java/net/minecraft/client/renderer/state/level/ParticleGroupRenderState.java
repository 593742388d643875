/*
 * Stand-in for Minecraft's ParticleGroupRenderState (plain stand-in of the host, see README): a group of particles
 * extracted for a frame, submitted as geometry when the frame is drawn.
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.SubmitNodeCollector;

@FunctionalInterface
public interface ParticleGroupRenderState {
    void submit(SubmitNodeCollector collector, ParticlesRenderState frame);
}
