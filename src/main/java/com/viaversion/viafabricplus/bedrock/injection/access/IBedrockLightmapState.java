/*
 * Getter and setter for optional lightmap parameters; both sides allow null, so every caller of
 * the getter must handle an absent value.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;

import org.jetbrains.annotations.Nullable;

public interface IBedrockLightmapState {

    @Nullable BedrockLightmapParameters viaFabricPlusBedrock$lightmap();

    void viaFabricPlusBedrock$lightmap(@Nullable BedrockLightmapParameters lightmap);
}
