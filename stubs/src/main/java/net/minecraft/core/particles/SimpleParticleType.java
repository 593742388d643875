/*
 * Stand-in for Minecraft's SimpleParticleType (plain stand-in of the host, see README): a particle type without
 * options, its own options.
 */
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
