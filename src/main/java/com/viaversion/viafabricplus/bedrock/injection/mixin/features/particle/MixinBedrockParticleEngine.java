/*
 * Ties Bedrock particle playback to the vanilla particle engine's lifecycle. After vanilla
 * extraction has filled the particle render state, BedrockParticlePlayback.extract adds to that
 * same state using the frame's frustum and camera. Clearing vanilla particles stops Bedrock
 * playback first.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.particle;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticlePlayback;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class MixinBedrockParticleEngine {

    @Inject(method = "extract", at = @At("TAIL"))
    private void extractBedrockParticles(
            final ParticlesRenderState state,
            final Frustum frustum,
            final Camera camera,
            final float partialTick,
            final CallbackInfo ci
    ) {
        // Runs at TAIL, so vanilla particles are already in the state; partialTick is not passed
        // on.
        BedrockParticlePlayback.extract(state, frustum, camera);
    }

    @Inject(method = "clearParticles", at = @At("HEAD"))
    private void clearBedrockParticles(final CallbackInfo ci) {
        BedrockParticlePlayback.stop();
    }
}
