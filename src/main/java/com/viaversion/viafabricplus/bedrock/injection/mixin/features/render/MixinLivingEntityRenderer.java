/*
 * Makes living-entity render state use the scale from a Bedrock actor snapshot, when one exists
 * for the entity's UUID.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.raphimc.viabedrock.api.model.NativeActorMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRenderer {

    /**
     * require and allow both set to 1 mean exactly one getScale call in extractRenderState must
     * match. If there is none, or more than one, the mixin fails to apply instead of silently
     * wrapping the wrong call.
     */
    @WrapOperation(
        method = "extractRenderState",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getScale()F"
        ),
        require = 1,
        allow = 1
    )
    private float nativeActorScale(final LivingEntity entity, final Operation<Float> original) {
        // With no snapshot the vanilla getScale result is returned unchanged.
        final NativeActorMessage.Snapshot snapshot = BedrockActorState.state(entity.getUUID());
        return snapshot == null ? original.call(entity) : snapshot.scale();
    }
}
