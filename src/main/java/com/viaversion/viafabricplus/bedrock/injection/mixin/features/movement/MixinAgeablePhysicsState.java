/*
 * Exposes the three age counters of an ageable mob to a physical state builder. Each counter is
 * registered with its current value and a setter that writes a value back into the field.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.AgeableMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AgeableMob.class)
public abstract class MixinAgeablePhysicsState implements PhysicalStateAccess.Age {

    @Shadow protected int age;
    @Shadow protected int forcedAge;
    @Shadow protected int forcedAgeTimer;

    @Override
    public void captureAgePhysics(final PhysicalState.Builder state) {
        // Each setter lambda assigns straight into the shadowed field, so whoever holds the
        // builder's entries can write the value back.
        state.capture(Field.AGE, this.age, value -> this.age = value);
        state.capture(Field.FORCED_AGE, this.forcedAge, value -> this.forcedAge = value);
        state.capture(Field.FORCED_AGE_TIMER, this.forcedAgeTimer, value -> this.forcedAgeTimer = value);
    }

    /**
     * The constants key the captured values. Being a separate private enum, they cannot collide
     * with the keys other mixins' Field enums register.
     */
    private enum Field {
        AGE,
        FORCED_AGE,
        FORCED_AGE_TIMER
    }
}
