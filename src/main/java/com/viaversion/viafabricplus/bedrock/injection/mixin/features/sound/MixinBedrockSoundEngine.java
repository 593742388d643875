/*
 * Exposes the sound engine's loaded flag, its channel access and its category volume calculation
 * through IBedrockSoundEngine. It also forwards engine lifecycle events to BedrockSoundPlayback:
 * stop, emergency shutdown, tick, pause and resume each call the matching method with this engine
 * after the vanilla handling.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundPlayback;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSoundEngine;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class MixinBedrockSoundEngine implements IBedrockSoundEngine {
    @Override
    @Accessor("loaded")
    public abstract boolean viaFabricPlusBedrock$isLoaded();

    @Override
    @Accessor("channelAccess")
    public abstract ChannelAccess viaFabricPlusBedrock$channels();

    /**
     * Calls calculateVolume, which gives the passed gain scaled for the given sound category.
     */
    @Override
    @Invoker("calculateVolume")
    public abstract float viaFabricPlusBedrock$categoryGain(float gain, SoundSource source);

    /**
     * Shifted to after ChannelAccess.clear, so the vanilla channels are already cleared when
     * BedrockSoundPlayback is told.
     */
    @Inject(method = "stopAll", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/ChannelAccess;clear()V",
            shift = At.Shift.AFTER))
    private void clearBedrockBuffers(CallbackInfo callback) {
        BedrockSoundPlayback.cleared((SoundEngine) (Object) this);
    }

    @Inject(method = "emergencyShutdown", at = @At("TAIL"))
    private void abandonBedrockBuffers(CallbackInfo callback) {
        BedrockSoundPlayback.abandoned((SoundEngine) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void tickBedrockSounds(boolean paused, CallbackInfo callback) {
        BedrockSoundPlayback.tick((SoundEngine) (Object) this);
    }

    @Inject(method = "pauseAllExcept", at = @At("TAIL"))
    private void pauseBedrockSounds(SoundSource[] categories, CallbackInfo callback) {
        // The categories are passed on unchanged, so Bedrock playback exempts the same categories
        // that the vanilla pause does.
        BedrockSoundPlayback.pause((SoundEngine) (Object) this, categories);
    }

    @Inject(method = "resume", at = @At("TAIL"))
    private void resumeBedrockSounds(CallbackInfo callback) {
        BedrockSoundPlayback.resume((SoundEngine) (Object) this);
    }
}
