/*
 * Lets a physical state builder capture and write back the elytra animation's current and previous
 * rotation on three axes, six floats in all.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.ElytraAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ElytraAnimationState.class)
public abstract class MixinElytraPhysicsState implements PhysicalStateAccess.MotionAnimation {

    @Shadow private float rotX;
    @Shadow private float rotY;
    @Shadow private float rotZ;
    /**
     * The O fields are captured alongside the current ones, so writing back restores the pair and
     * not just the latest angles.
     */
    @Shadow private float rotXO;
    @Shadow private float rotYO;
    @Shadow private float rotZO;

    @Override
    public void captureMotionAnimation(final PhysicalState.Builder state) {
        // Each setter lambda assigns straight into its shadowed field.
        state.capture(Field.ROT_X, this.rotX, value -> this.rotX = value);
        state.capture(Field.ROT_Y, this.rotY, value -> this.rotY = value);
        state.capture(Field.ROT_Z, this.rotZ, value -> this.rotZ = value);
        state.capture(Field.ROT_X_O, this.rotXO, value -> this.rotXO = value);
        state.capture(Field.ROT_Y_O, this.rotYO, value -> this.rotYO = value);
        state.capture(Field.ROT_Z_O, this.rotZO, value -> this.rotZO = value);
    }

    /**
     * The constants key the entries. A rotation field missing from both this enum and the capture
     * list is not saved.
     */
    private enum Field {
        ROT_X,
        ROT_Y,
        ROT_Z,
        ROT_X_O,
        ROT_Y_O,
        ROT_Z_O
    }
}
