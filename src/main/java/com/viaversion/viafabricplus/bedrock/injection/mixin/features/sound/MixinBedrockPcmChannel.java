/*
 * Passes the value returned by each removeProcessedBuffers call to a BedrockPcmStream when the
 * channel is playing one; channels playing other streams are ignored.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.mojang.blaze3d.audio.Channel;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPcmStream;

import net.minecraft.client.sounds.AudioStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Channel.class)
public abstract class MixinBedrockPcmChannel {
    @Shadow
    private AudioStream stream;

    @Inject(method = "removeProcessedBuffers", at = @At("RETURN"))
    private void removedPcmBuffers(CallbackInfoReturnable<Integer> callback) {
        if (this.stream instanceof BedrockPcmStream pcmStream) {
            // The value is read at RETURN, after the processed buffers have already been removed.
            pcmStream.processed(callback.getReturnValue());
        }
    }
}
