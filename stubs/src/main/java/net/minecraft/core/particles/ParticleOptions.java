/*
 * Stand-in for Minecraft's ParticleOptions (plain stand-in of the host, see README): a particle to spawn, by type.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
