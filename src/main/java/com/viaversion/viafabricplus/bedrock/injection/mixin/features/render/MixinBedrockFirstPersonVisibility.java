/*
 * Hooks FirstPersonHandsAndItemsRenderer so that BedrockPlayerSkins controls first-person hands
 * and held items. The whole submitHandsWithItems call is handed to
 * BedrockPlayerSkins.submitFirstPerson as a callback. Inside that call the first two PoseStack
 * rotations are rewritten, and the Bedrock actor is submitted right after the second one. Java's
 * per-hand arm and item rendering, and its player hand, are cancelled whenever BedrockPlayerSkins
 * reports that it already submitted them. Those checks therefore read state that
 * BedrockPlayerSkins recorded during its own submission.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class MixinBedrockFirstPersonVisibility {
    /**
     * Routes the first-person submission through BedrockPlayerSkins, which decides when Java's own rendering runs.
     */
    @WrapMethod(method = "submitHandsWithItems")
    private void nativeVisibility(
            float partialTicks,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState retainedState,
            Operation<Void> original
    ) {
        // The original call is deferred into a Runnable with identical arguments, so
        // BedrockPlayerSkins decides whether Java's rendering runs at all. The injectors below
        // that target submitHandsWithItems only fire when it does.
        BedrockPlayerSkins.submitFirstPerson(
                partialTicks,
                playerRenderState.avatarRenderState,
                retainedState,
                () -> original.call(partialTicks, poseStack, submitNodeCollector, playerRenderState, retainedState)
        );
    }

    /**
     * Adjusts the first-person pitch rotation for Bedrock.
     */
    @WrapOperation(
            method = "submitHandsWithItems",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;rotateDegrees(Lcom/mojang/math/Axis;F)V", ordinal = 0)
    )
    private void nativePitch(
            PoseStack poseStack,
            Axis axis,
            float degrees,
            Operation<Void> original
    ) {
        // Ordinal 0 selects the first rotateDegrees call in submitHandsWithItems. The true flag
        // marks it as the pitch for firstPersonRotation, and the axis passes through untouched.
        original.call(poseStack, axis, BedrockPlayerSkins.firstPersonRotation(true, degrees));
    }

    /**
     * Adjusts the first-person yaw rotation for Bedrock.
     */
    @WrapOperation(
            method = "submitHandsWithItems",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;rotateDegrees(Lcom/mojang/math/Axis;F)V", ordinal = 1)
    )
    private void nativeYaw(
            PoseStack poseStack,
            Axis axis,
            float degrees,
            Operation<Void> original
    ) {
        // Ordinal 1 selects the second rotateDegrees call, which the false flag marks as the yaw.
        // Only the angle is replaced.
        original.call(poseStack, axis, BedrockPlayerSkins.firstPersonRotation(false, degrees));
    }

    /**
     * Submits the Bedrock first-person actor right after the yaw rotation is applied.
     */
    @Inject(
            method = "submitHandsWithItems",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;rotateDegrees(Lcom/mojang/math/Axis;F)V", ordinal = 1, shift = At.Shift.AFTER)
    )
    private void nativeActor(
            float partialTicks,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState retainedState,
            CallbackInfo ci
    ) {
        // Because this runs after the second rotation, the actor is submitted with the pose stack
        // already turned by both adjusted angles. It is lit with the avatar's light coordinates.
        BedrockPlayerSkins.submitFirstPersonActor(poseStack, submitNodeCollector, playerRenderState.avatarRenderState.lightCoords);
    }

    /**
     * Skips Java's arm and item for a hand whose item Bedrock already submitted.
     */
    @Inject(
            method = "submitArmWithItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void nativeItem(
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState retainedState,
            float partialTicks,
            float attack,
            InteractionHand hand,
            float swing,
            ItemStack itemStack,
            float equipProgress,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int packedLight,
            CallbackInfo ci
    ) {
        // Cancelling at HEAD skips both the arm and the item for this hand only. The other hand is
        // checked on its own call.
        if (BedrockPlayerSkins.firstPersonItemSubmitted(hand)) {
            ci.cancel();
        }
    }

    /**
     * Skips Java's player hand once Bedrock's first-person actor was submitted.
     */
    @Inject(method = "renderPlayerHand", at = @At("HEAD"), cancellable = true)
    private void nativeHand(CallbackInfo ci) {
        // Cancelling at HEAD leaves the Bedrock actor as the hand model whenever
        // firstPersonActorSubmitted reports true.
        if (BedrockPlayerSkins.firstPersonActorSubmitted()) {
            ci.cancel();
        }
    }

}
