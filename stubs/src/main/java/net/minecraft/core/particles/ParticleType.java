/*
 * Stand-in for Minecraft's ParticleType (plain stand-in of the host, see README): a kind of particle.
 */
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
