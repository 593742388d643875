/*
 * Gives every LightmapRenderState a nullable slot for Bedrock lightmap parameters, exposed through
 * IBedrockLightmapState. The extractor hook writes the slot each frame and the lightmap render
 * hook reads it; null there lets Java's render run.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;

import net.minecraft.client.renderer.state.LightmapRenderState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LightmapRenderState.class)
public abstract class MixinBedrockLightmapState implements IBedrockLightmapState {
    @Unique private @Nullable BedrockLightmapParameters viaFabricPlusBedrock$parameters;

    @Override
    public @Nullable BedrockLightmapParameters viaFabricPlusBedrock$lightmap() {
        return viaFabricPlusBedrock$parameters;
    }

    @Override
    public void viaFabricPlusBedrock$lightmap(@Nullable BedrockLightmapParameters parameters) {
        viaFabricPlusBedrock$parameters = parameters;
    }
}
