/*
 * Lets a physical state builder capture and write back ten private boat fields: rotation change,
 * friction, out-of-control time, water level, last vertical motion and the four steering inputs.
 * It also exposes the per-tick rotation change as an angular velocity that can be read and
 * overwritten on its own.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AbstractBoat.class)
public abstract class MixinBoatPhysicsState implements PhysicalStateAccess.Boat {

    /**
     * deltaRotation is captured like the others and is also what angularVelocity reads and
     * correctAngularVelocity writes, so a correction changes what a later capture sees.
     */
    @Shadow private float deltaRotation;
    @Shadow private float invFriction;
    @Shadow private float outOfControlTicks;
    @Shadow private float landFriction;
    @Shadow private double waterLevel;
    @Shadow private double lastYd;
    @Shadow private boolean inputLeft;
    @Shadow private boolean inputRight;
    @Shadow private boolean inputUp;
    @Shadow private boolean inputDown;

    @Override
    public void captureBoatPhysics(final PhysicalState.Builder state) {
        // Each entry pairs the current value with a setter lambda, keyed by its own constant
        // rather than by its position in this list.
        state.capture(Field.DELTA_ROTATION, this.deltaRotation, value -> this.deltaRotation = value);
        state.capture(Field.INV_FRICTION, this.invFriction, value -> this.invFriction = value);
        state.capture(Field.OUT_OF_CONTROL_TICKS, this.outOfControlTicks, value -> this.outOfControlTicks = value);
        state.capture(Field.LAND_FRICTION, this.landFriction, value -> this.landFriction = value);
        state.capture(Field.WATER_LEVEL, this.waterLevel, value -> this.waterLevel = value);
        state.capture(Field.LAST_YD, this.lastYd, value -> this.lastYd = value);
        state.capture(Field.INPUT_LEFT, this.inputLeft, value -> this.inputLeft = value);
        state.capture(Field.INPUT_RIGHT, this.inputRight, value -> this.inputRight = value);
        state.capture(Field.INPUT_UP, this.inputUp, value -> this.inputUp = value);
        state.capture(Field.INPUT_DOWN, this.inputDown, value -> this.inputDown = value);
    }

    /**
     * Returns the live field, not a captured copy.
     */
    @Override
    public float angularVelocity() {
        return this.deltaRotation;
    }

    /**
     * Writes only deltaRotation and leaves every other boat field as it is.
     */
    @Override
    public void correctAngularVelocity(final float value) {
        this.deltaRotation = value;
    }

    /**
     * There is one constant per shadowed field. A new shadowed field needs both a constant and a
     * capture line, or it is neither saved nor written back.
     */
    private enum Field {
        DELTA_ROTATION,
        INV_FRICTION,
        OUT_OF_CONTROL_TICKS,
        LAND_FRICTION,
        WATER_LEVEL,
        LAST_YD,
        INPUT_LEFT,
        INPUT_RIGHT,
        INPUT_UP,
        INPUT_DOWN
    }
}
