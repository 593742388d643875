/*
 * Stand-in for Minecraft's FluidTags (plain stand-in of the host, see README).
 */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(Identifier.parse("water"));
    public static final TagKey<Fluid> LAVA = new TagKey<>(Identifier.parse("lava"));

    private FluidTags() {
    }
}
