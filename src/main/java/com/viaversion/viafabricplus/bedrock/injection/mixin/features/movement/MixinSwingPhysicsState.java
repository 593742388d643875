/*
 * Hands the four shadowed fields of a living entity's swing state to a PhysicalState.Builder,
 * pairing each current value with a lambda that writes a value back into the same field, so the
 * builder can record the swing and later restore it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LivingEntity.SwingState.class)
public abstract class MixinSwingPhysicsState implements PhysicalStateAccess.MotionAnimation {

    @Shadow private LivingEntity.SwingDescription currentSwing;
    @Shadow private int ticks;
    @Shadow private float oldAnimation;
    @Shadow private float animation;

    @Override
    public void captureMotionAnimation(final PhysicalState.Builder state) {
        state.capture(Field.CURRENT_SWING, this.currentSwing, value -> this.currentSwing = value);
        state.capture(Field.TICKS, this.ticks, value -> this.ticks = value);
        state.capture(Field.OLD_ANIMATION, this.oldAnimation, value -> this.oldAnimation = value);
        state.capture(Field.ANIMATION, this.animation, value -> this.animation = value);
    }

    /**
     * Constants of this private enum act as the capture keys, one per shadowed field, in the same
     * order as the capture calls.
     */
    private enum Field {
        CURRENT_SWING,
        TICKS,
        OLD_ANIMATION,
        ANIMATION
    }
}
