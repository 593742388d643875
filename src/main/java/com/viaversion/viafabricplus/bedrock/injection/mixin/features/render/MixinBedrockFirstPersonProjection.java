/*
 * Wraps the perspective setup in GameRenderer.render3dHud so that, in a first-person view that is
 * not panoramic, the near plane and field of view come from
 * BedrockPlayerSkins.firstPersonProjection instead of the values Java computed. The far plane,
 * width and height are always passed through unchanged, and in every other case the original call
 * receives its own arguments.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GameRenderer.class)
public abstract class MixinBedrockFirstPersonProjection {
    /**
     * Uses Bedrock's first-person near plane and field of view for the 3D HUD perspective.
     */
    @WrapOperation(
            method = "render3dHud",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/Projection;setupPerspective(FFFFF)V")
    )
    private void nativeProjection(
            Projection projection,
            float nearPlane,
            float farPlane,
            float fieldOfView,
            float width,
            float height,
            Operation<Void> original,
            @Local(argsOnly = true) CameraRenderState camera,
            @Local(argsOnly = true) PlayerRenderState player
    ) {
        // The projection is looked up only when the camera is first person and not in panoramic
        // mode. A null, whether from this condition or from the lookup itself, leaves Java's near
        // plane and field of view in place.
        BedrockPlayerSkins.FirstPersonProjection replacement = camera.isFirstPerson && !camera.isPanoramicMode
                ? BedrockPlayerSkins.firstPersonProjection(player.avatarRenderState, camera.fogType, camera.cameraEntityPartialTicks)
                : null;
        original.call(
                projection,
                replacement == null ? nearPlane : replacement.nearPlane(),
                farPlane,
                replacement == null ? fieldOfView : replacement.fieldOfView(),
                width,
                height
        );
    }
}
