/*
 * Immutable snapshot of fluid contact. It holds per-fluid trackers with a height and whether the
 * eyes are inside, and per-tag currents with height, flow vector, count and a native current
 * state.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.FluidCurrent;

public record FluidPhysicsState(
    List<Tracker> trackers,
    Map<TagKey<Fluid>, Current> currents
) {

    /**
     * The copies detach the snapshot from the caller's collections.
     */
    public FluidPhysicsState {
        trackers = List.copyOf(trackers);
        currents = Map.copyOf(currents);
    }

    public record Tracker(
        Holder<Fluid> type,
        double height,
        boolean eyesInside
    ) {
    }

    public record Current(
        double height,
        Vec3 current,
        int count,
        FluidCurrent.State nativeCurrent
    ) {
    }

}
