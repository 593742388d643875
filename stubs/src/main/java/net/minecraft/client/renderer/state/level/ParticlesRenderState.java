/*
 * Stand-in for Minecraft's ParticlesRenderState (plain stand-in of the host, see README): the particle groups
 * extracted for a frame; drawing the frame submits every group to the collector.
 */
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class ParticlesRenderState {
    private final List<ParticleGroupRenderState> groups = new ArrayList<>();

    public void add(final ParticleGroupRenderState group) {
        groups.add(group);
    }

    public List<ParticleGroupRenderState> groups() {
        return List.copyOf(groups);
    }

    public void submit(final SubmitNodeCollector collector) {
        for (final ParticleGroupRenderState group : groups) {
            group.submit(collector, this);
        }
    }

    public void reset() {
        groups.clear();
    }
}
