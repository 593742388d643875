/*
 * Lets an entity's fluid interaction state be recorded into and restored from a PhysicalState
 * builder. captureFluidPhysics asks each tracker and each current accumulator for its own snapshot
 * through the access interfaces, then bundles them into one FluidPhysicsState registered under
 * FLUIDS. The restore callback rebuilds both collections from new objects filled with the saved
 * values, not by changing the existing ones.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.FluidPhysicsState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import java.util.HashMap;
import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EntityFluidInteraction.class)
public abstract class MixinEntityFluidPhysicsState implements PhysicalStateAccess.Fluid {
    @Shadow @Final private List<EntityFluidInteraction.Tracker> fluidTrackers;

    @Shadow @Final private Reference2ObjectMap<TagKey<Fluid>, EntityFluidInteraction.CurrentAccumulator> currentAccumulators;

    @Override
    public void captureFluidPhysics(PhysicalState.Builder state) {
        // Each tracker mixin returns its own snapshot, and toList yields an unmodifiable list in
        // the live order, so later changes to fluidTrackers do not reach the captured value.
        final var trackers = fluidTrackers.stream().map(tracker -> ((PhysicalStateAccess.FluidTracker) tracker).captureFluidTracker()).toList();
        final var currents = new HashMap<TagKey<Fluid>, FluidPhysicsState.Current>();
        // Each accumulator is snapshotted under its fluid tag; the map holds the captured values,
        // not the live accumulators, so later ticks cannot alter it.
        currentAccumulators.forEach((tag, current) -> currents.put(tag, ((PhysicalStateAccess.FluidAccumulator) current).captureFluidCurrent()));
        state.capture(Field.FLUIDS, new FluidPhysicsState(trackers, currents), value -> {
            // Restore replaces the list wholesale, so trackers added after capture disappear and
            // the saved order is reproduced.
            fluidTrackers.clear();
            for (var saved : value.trackers()) {
                // A tracker's fluid type can only be set here at construction, so the type comes
                // from the saved entry and restoreFluidTracker supplies the remaining values.
                final var tracker = new EntityFluidInteraction.Tracker(saved.type());
                ((PhysicalStateAccess.FluidTracker) tracker).restoreFluidTracker(saved);
                fluidTrackers.add(tracker);
            }
            // Accumulators missing from the snapshot are dropped; every saved tag gets a fresh
            // accumulator.
            currentAccumulators.clear();
            value.currents().forEach((tag, savedCurrent) -> {
                final var accumulator = new EntityFluidInteraction.CurrentAccumulator();
                ((PhysicalStateAccess.FluidAccumulator) accumulator).restoreFluidCurrent(savedCurrent);
                currentAccumulators.put(tag, accumulator);
            });
        });
    }

    /**
     * The key for the single fluid entry this mixin puts into the builder.
     */
    private enum Field {
        FLUIDS
    }
}
