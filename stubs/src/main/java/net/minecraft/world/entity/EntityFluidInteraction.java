/*
 * Stand-in for Minecraft's EntityFluidInteraction (plain stand-in of the host, see README): a mixin target with its
 * per-fluid tracker and current accumulator; the host tracks no fluids through it.
 */
package net.minecraft.world.entity;

import it.unimi.dsi.fastutil.objects.Reference2ObjectArrayMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public class EntityFluidInteraction {
    private final List<Tracker> fluidTrackers = new ArrayList<>();
    private final Reference2ObjectMap<TagKey<Fluid>, CurrentAccumulator> currentAccumulators = new Reference2ObjectArrayMap<>();

    public static class Tracker {
        private final Holder<Fluid> fluidType;

        public Tracker(final Holder<Fluid> fluidType) {
            this.fluidType = fluidType;
        }
    }

    public static class CurrentAccumulator {
    }
}
