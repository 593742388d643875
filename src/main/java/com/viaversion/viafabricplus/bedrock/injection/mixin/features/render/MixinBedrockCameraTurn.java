/*
 * Wraps the local player's mouse turn so that the same deltas also turn the Bedrock server camera,
 * before the player itself turns.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// The mouse turn of the local player also orbits the server's boom camera, in degrees as Entity.turn scales it.
@Mixin(MouseHandler.class)
public abstract class MixinBedrockCameraTurn {

    @WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void turnServerCamera(final LocalPlayer player, final double yRot, final double xRot, final Operation<Void> original) {
        // BedrockCameraPosition.turn takes the pitch delta before the yaw delta, the reverse of
        // LocalPlayer.turn. For example, a yaw input of 10 becomes 1.5.
        BedrockCameraPosition.turn((float) xRot * 0.15F, (float) yRot * 0.15F);
        // The vanilla turn then runs unchanged, so the player's rotation still follows the mouse.
        original.call(player, yRot, xRot);
    }
}
