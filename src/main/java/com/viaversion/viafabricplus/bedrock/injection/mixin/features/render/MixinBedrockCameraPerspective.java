/*
 * Routes every return of Options.getCameraType through BedrockCameraPosition.perspective, which
 * receives the locally chosen camera type and returns the type callers then see.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.CameraType;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Options.class)
public abstract class MixinBedrockCameraPerspective {

    @ModifyReturnValue(method = "getCameraType", at = @At("RETURN"))
    private CameraType serverPerspective(final CameraType local) {
        return BedrockCameraPosition.perspective(local);
    }
}
