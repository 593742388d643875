/*
 * Exposes a Channel's private source field and its private removeProcessedBuffers method to code
 * outside the class.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Channel.class)
public interface MixinBedrockChannel {
    @Accessor("source")
    int viaFabricPlusBedrock$source();

    @Invoker("removeProcessedBuffers")
    int viaFabricPlusBedrock$removeProcessedBuffers();
}
