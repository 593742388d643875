/*
 * Stand-in for Minecraft's Fluids (plain stand-in of the host, see README): the fluids, still and flowing (no block
 * of the host holds a flowing one).
 */
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER));
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA));
    public static final Fluid FLOWING_WATER = new Fluid(Set.of(FluidTags.WATER));
    public static final Fluid FLOWING_LAVA = new Fluid(Set.of(FluidTags.LAVA));

    private Fluids() {
    }
}
