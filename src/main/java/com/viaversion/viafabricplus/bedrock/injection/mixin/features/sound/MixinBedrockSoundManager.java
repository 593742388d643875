/*
 * Exposes the private SoundEngine held by SoundManager, so other code can reach the engine these
 * sound mixins hook into.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface MixinBedrockSoundManager {
    @Accessor("soundEngine")
    SoundEngine viaFabricPlusBedrock$engine();
}
