/*
 * Turns one fluid tracker's fluid type, height and eyes-inside flag into a
 * FluidPhysicsState.Tracker, and writes the height and flag back from such a value.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.FluidPhysicsState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EntityFluidInteraction.Tracker.class)
public abstract class MixinEntityFluidTrackerState implements PhysicalStateAccess.FluidTracker {
    @Shadow @Final private Holder<Fluid> fluidType;
    @Shadow private double height;
    @Shadow private boolean eyesInside;

    @Override
    public FluidPhysicsState.Tracker captureFluidTracker() {
        return new FluidPhysicsState.Tracker(fluidType, height, eyesInside);
    }

    @Override
    public void restoreFluidTracker(FluidPhysicsState.Tracker state) {
        // The fluid type is not written because the field is final; the caller must build the
        // tracker with the saved type first, as the fluid mixin does.
        height = state.height();
        eyesInside = state.eyesInside();
    }
}
