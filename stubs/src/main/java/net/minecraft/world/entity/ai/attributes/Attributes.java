/*
 * Stand-in for Minecraft's Attributes (plain stand-in of the host, see README): the attributes used.
 */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Builds each attribute's holder directly from its key, adding it to no registry, unlike
 * Minecraft, which registers every attribute in its attribute registry.
 */
public final class Attributes {
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", new Attribute(4.5, 0.0, 64.0, true));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", new Attribute(20.0, 1.0, 1024.0, true));
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", new Attribute(0.7, 0.0, 1024.0, true));
    public static final Holder<Attribute> SCALE = register("scale", new Attribute(1.0, 0.0625, 16.0, true));

    private Attributes() {
    }

    private static Holder<Attribute> register(final String name, final Attribute attribute) {
        return new Holder.Reference<>(ResourceKey.create(Registries.ATTRIBUTE, Identifier.parse(name)), attribute);
    }
}
