/*
 * Replaces the sound listener's position and orientation with the player listener from
 * BedrockCameraPosition when one exists. Otherwise it keeps the camera-based ListenerTransform
 * that updateSource builds.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.CameraAudioListener;
import net.raphimc.viabedrock.api.model.CameraPose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SoundEngine.class)
public abstract class MixinBedrockCameraListener {
    @ModifyExpressionValue(method = "updateSource",
            at = @At(value = "NEW",
                    target = "(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
                            + "Lnet/minecraft/world/phys/Vec3;)Lcom/mojang/blaze3d/audio/ListenerTransform;"))
    private ListenerTransform selectPlayerListener(ListenerTransform camera) {
        // Null means no separate player listener is set, so sounds stay placed relative to the
        // camera.
        CameraAudioListener player = BedrockCameraPosition.playerListener();
        if (player == null) {
            return camera;
        }
        // Position, forward and up fill the transform's three vectors in the same order as the
        // constructor being wrapped.
        return new ListenerTransform(vector(player.position()), vector(player.forward()), vector(player.up()));
    }

    /**
     * Copies each component of the pose vector into a Vec3.
     */
    private static Vec3 vector(CameraPose.Vector value) {
        return new Vec3(value.x(), value.y(), value.z());
    }
}
