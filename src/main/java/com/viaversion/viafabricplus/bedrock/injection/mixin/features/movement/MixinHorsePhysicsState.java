/*
 * Passes an AbstractHorse's animation counters, animation progress values, pending jump scale,
 * stand-sliding flag and synced flag byte to a PhysicalState.Builder, each paired with a setter
 * that writes back into the same horse. The plain fields use the short capture form with a lambda
 * that assigns straight into the shadowed field. The synced flag byte goes through
 * SynchedEntityData instead and also supplies a copy function, an equality test and a bitwise
 * merge. Each value is keyed by a constant of the private Field enum.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AbstractHorse.class)
public abstract class MixinHorsePhysicsState implements PhysicalStateAccess.Horse {

    /**
     * Shadowed private counters of AbstractHorse, so the setter lambdas below change the real
     * horse rather than copies.
     */
    @Shadow private int eatingCounter;
    @Shadow private int mouthCounter;
    @Shadow private int standCounter;
    @Shadow private int tailCounter;
    @Shadow private int sprintCounter;

    @Shadow private float playerJumpPendingScale;
    @Shadow private boolean allowStandSliding;

    /**
     * Each animation value has an "O" partner holding the previous tick's value; both are captured
     * so the pair stays consistent.
     */
    @Shadow private float eatAnim;
    @Shadow private float eatAnimO;
    @Shadow private float standAnim;
    @Shadow private float standAnimO;
    @Shadow private float mouthAnim;
    @Shadow private float mouthAnimO;

    /**
     * The flag byte is synced entity data, not a plain field, so it is read and written through
     * getEntityData() with this key.
     */
    @Shadow @Final private static EntityDataAccessor<Byte> DATA_ID_FLAGS;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void captureHorsePhysics(PhysicalState.Builder state) {
        // The cast through Object is needed because the mixin class is not statically an
        // AbstractHorse.
        final SynchedEntityData data = ((AbstractHorse) (Object) this).getEntityData();
        // Arguments are the key, current value, setter, copy function (identity, since a Byte is
        // immutable), equality test and a merge taking the previous and next snapshot values.
        state.capture(
            Field.FLAGS, data.get(DATA_ID_FLAGS), value -> data.set(DATA_ID_FLAGS, value),
            UnaryOperator.identity(),
            Objects::equals,
            (previous, next) -> {
                // Only apply the flag bits that differ between the two snapshots
                final int changed = previous ^ next;
                // Bits that did not change between snapshots keep their live value. Example:
                // previous 0b0110, next 0b0011 gives changed 0b0101; with live 0b1110 the result
                // is (0b1110 & ~0b0101) | (0b0011 & 0b0101) = 0b1010 | 0b0001 = 0b1011.
                data.set(DATA_ID_FLAGS, (byte) ((data.get(DATA_ID_FLAGS) & ~changed) | (next & changed)));
            }
        );
        state.capture(Field.EATING_COUNTER, eatingCounter, value -> eatingCounter = value);
        state.capture(Field.MOUTH_COUNTER, mouthCounter, value -> mouthCounter = value);
        state.capture(Field.STAND_COUNTER, standCounter, value -> standCounter = value);
        state.capture(Field.TAIL_COUNTER, tailCounter, value -> tailCounter = value);
        state.capture(Field.SPRINT_COUNTER, sprintCounter, value -> sprintCounter = value);
        state.capture(Field.PLAYER_JUMP_PENDING_SCALE, playerJumpPendingScale, value -> playerJumpPendingScale = value);
        state.capture(Field.ALLOW_STAND_SLIDING, allowStandSliding, value -> allowStandSliding = value);
        state.capture(Field.EAT_ANIM, eatAnim, value -> eatAnim = value);
        state.capture(Field.EAT_ANIM_O, eatAnimO, value -> eatAnimO = value);
        state.capture(Field.STAND_ANIM, standAnim, value -> standAnim = value);
        state.capture(Field.STAND_ANIM_O, standAnimO, value -> standAnimO = value);
        state.capture(Field.MOUTH_ANIM, mouthAnim, value -> mouthAnim = value);
        state.capture(Field.MOUTH_ANIM_O, mouthAnimO, value -> mouthAnimO = value);
    }

    /**
     * Keys used only to tell the captured values apart in the builder.
     */
    private enum Field {
        FLAGS,
        EATING_COUNTER,
        MOUTH_COUNTER,
        STAND_COUNTER,
        TAIL_COUNTER,
        SPRINT_COUNTER,
        PLAYER_JUMP_PENDING_SCALE,
        ALLOW_STAND_SLIDING,
        EAT_ANIM,
        EAT_ANIM_O,
        STAND_ANIM,
        STAND_ANIM_O,
        MOUTH_ANIM,
        MOUTH_ANIM_O
    }
}
