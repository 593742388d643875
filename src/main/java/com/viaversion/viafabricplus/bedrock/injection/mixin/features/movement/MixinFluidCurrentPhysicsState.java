/*
 * Captures and restores a fluid current accumulator as one FluidPhysicsState.Current value. That
 * value holds the height, the current vector, the count, and a Bedrock native current state added
 * to the accumulator.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.FluidPhysicsState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.FluidCurrent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityFluidInteraction.CurrentAccumulator.class)
public abstract class MixinFluidCurrentPhysicsState implements PhysicalStateAccess.FluidAccumulator {

    @Shadow private double height;
    @Shadow private Vec3 current;
    @Shadow private int count;
    /**
     * This field is added to the vanilla accumulator and starts null. In this class it is only
     * written by restoreFluidCurrent.
     */
    @Unique private FluidCurrent.State viaFabricPlusBedrock$nativeCurrent;

    @Override
    public FluidPhysicsState.Current captureFluidCurrent() {
        return new FluidPhysicsState.Current(this.height, this.current, this.count, this.viaFabricPlusBedrock$nativeCurrent);
    }

    @Override
    public void restoreFluidCurrent(final FluidPhysicsState.Current current) {
        this.height = current.height();
        // The Vec3 is assigned as is. Vec3 is immutable, so sharing it with the snapshot cannot
        // link later changes.
        this.current = current.current();
        this.count = current.count();
        this.viaFabricPlusBedrock$nativeCurrent = current.nativeCurrent();
    }
}
