/*
 * Stand-in for Minecraft's MobEffects (plain stand-in of the host, see README): the effects used.
 */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holders wrap bare MobEffects in no registry, unlike Minecraft, which registers each in its
 * built-in registry.
 */
public final class MobEffects {
    public static final Holder<MobEffect> LEVITATION = register("levitation");
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power");
    public static final Holder<MobEffect> DARKNESS = register("darkness");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(final String name) {
        return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, Identifier.parse(name)), new MobEffect());
    }
}
