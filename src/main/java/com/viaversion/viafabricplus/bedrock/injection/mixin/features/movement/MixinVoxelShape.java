/*
 * On a Bedrock connection, replaces VoxelShape.collide: at the head of the method it cancels
 * vanilla and returns the distance that BedrockCollisionContacts.collide computes for this shape,
 * axis, box and requested distance. On any other connection the vanilla method runs unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.BedrockCollisionContacts;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VoxelShape.class)
public abstract class MixinVoxelShape {

    @Inject(method = "collide", at = @At("HEAD"), cancellable = true)
    private void nativeContactClipping(
            final Direction.Axis axis,
            final AABB box,
            final double distance,
            final CallbackInfoReturnable<Double> cir
    ) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return;
        }

        // The cast through Object is needed because the mixin class is not a VoxelShape subtype at
        // compile time.
        cir.setReturnValue(BedrockCollisionContacts.collide((VoxelShape) (Object) this, axis, box, distance));
    }
}
