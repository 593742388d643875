/*
 * Stand-in for Minecraft's EntityFluidInteraction (plain stand-in of the host, see README): a mixin target with its
 * per-fluid tracker and current accumulator; the host tracks no fluids through it.
 */
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;

public class EntityFluidInteraction {

    public static class Tracker {
        private final Holder<Fluid> fluidType;

        public Tracker(final Holder<Fluid> fluidType) {
            this.fluidType = fluidType;
        }
    }

    public static class CurrentAccumulator {
    }
}
