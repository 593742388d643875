/*
 * Stand-in for Minecraft's ParticleEngine (plain stand-in of the host, see README): keeps the particles the level
 * spawned (type, place, speed); it draws nothing, so extracting a frame adds none of them.
 */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

public class ParticleEngine {
    private final List<Spawned> particles = new ArrayList<>();

    public void createParticle(final ParticleOptions options, final double x, final double y, final double z,
                               final double xSpeed, final double ySpeed, final double zSpeed) {
        // This only records the call; Minecraft makes a particle from the options and returns it.
        particles.add(new Spawned(options, new Vec3(x, y, z), new Vec3(xSpeed, ySpeed, zSpeed)));
    }

    public List<Spawned> particles() {
        return List.copyOf(particles);
    }

    /// The host draws none of its own particles.
    public void extract(final ParticlesRenderState state, final Frustum frustum, final Camera camera, final float partialTick) {
    }

    public void clearParticles() {
        particles.clear();
    }

    public record Spawned(ParticleOptions options, Vec3 position, Vec3 speed) {
    }
}
