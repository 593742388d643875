/*
 * Stand-in for Minecraft's Fluid (plain stand-in of the host, see README): a fluid type in the tags it belongs to.
 */
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;

    public Fluid(final Set<TagKey<Fluid>> tags) {
        this.tags = Set.copyOf(tags);
    }

    public FluidState defaultFluidState() {
        return new FluidState(this);
    }

    public boolean is(final TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
