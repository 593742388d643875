/*
 * Stand-in for Minecraft's ParticleTypes (plain stand-in of the host, see README): the particle types used, in the
 * built-in particle type registry.
 */
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class ParticleTypes {
    public static final SimpleParticleType FISHING = register("fishing");
    public static final SimpleParticleType SPLASH = register("splash");

    private ParticleTypes() {
    }

    /// Loads the types into the registry.
    public static void bootstrap() {
    }

    private static SimpleParticleType register(final String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                ResourceKey.create(Registries.PARTICLE_TYPE, Identifier.parse(name)), new SimpleParticleType());
    }
}
