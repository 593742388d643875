/*
 * Hands the four shadowed fields of the walk animation state to a PhysicalState.Builder, pairing
 * each current value with a lambda that writes a value back into that field. This is the same
 * MotionAnimation contract the swing state mixin implements, so the builder can record walk
 * animation and later restore it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(WalkAnimationState.class)
public abstract class MixinWalkPhysicsState implements PhysicalStateAccess.MotionAnimation {

    @Shadow private float speedOld;
    @Shadow private float speed;
    @Shadow private float position;
    @Shadow private float positionScale;

    @Override
    public void captureMotionAnimation(final PhysicalState.Builder state) {
        state.capture(Field.SPEED_OLD, this.speedOld, value -> this.speedOld = value);
        state.capture(Field.SPEED, this.speed, value -> this.speed = value);
        state.capture(Field.POSITION, this.position, value -> this.position = value);
        state.capture(Field.POSITION_SCALE, this.positionScale, value -> this.positionScale = value);
    }

    /**
     * Constants of this private enum act as the capture keys, one per shadowed field, in the same
     * order as the capture calls.
     */
    private enum Field {
        SPEED_OLD,
        SPEED,
        POSITION,
        POSITION_SCALE
    }
}
