/*
 * Exposes whether the sound engine is loaded, its channel access, and a gain computed from a
 * source gain and a sound category.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.sounds.SoundSource;

public interface IBedrockSoundEngine {

    boolean viaFabricPlusBedrock$isLoaded();

    ChannelAccess viaFabricPlusBedrock$channels();

    float viaFabricPlusBedrock$categoryGain(float sourceGain, SoundSource category);
}
