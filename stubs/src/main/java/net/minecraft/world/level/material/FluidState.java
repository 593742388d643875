/*
 * Stand-in for Minecraft's FluidState (plain stand-in of the host, see README).
 */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid getType) {

    public boolean isEmpty() {
        return getType == Fluids.EMPTY;
    }

    public boolean is(final TagKey<Fluid> tag) {
        return getType.is(tag);
    }
}
