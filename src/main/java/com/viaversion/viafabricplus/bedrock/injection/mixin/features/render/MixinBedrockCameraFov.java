/*
 * Passes the value from Camera.calculateFov, together with the camera's shadowed fov field, to
 * BedrockCameraFov.project and returns that result in its place.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraFov;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Camera.class)
public abstract class MixinBedrockCameraFov {

    @Shadow private float fov;

    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float serverProjection(final float normal) {
        return BedrockCameraFov.project(normal, this.fov);
    }
}
