/*
 * After Java extracts the lightmap state each frame, this computes Bedrock lightmap parameters and
 * stores them on the state for the lightmap render hook to read. It also forces a redraw when the
 * parameters differ from those of the previous extraction.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
public abstract class MixinBedrockLightmapExtractor {
    @Shadow @Final private Minecraft minecraft;
    /**
     * Holds the parameters from the previous extract call. They are compared with equals to detect
     * a change.
     */
    @Unique private BedrockLightmapParameters viaFabricPlusBedrock$lastParameters;

    /**
     * Attaches Bedrock's lightmap parameters to the state and requests an update whenever they change.
     */
    @Inject(method = "extract", at = @At("TAIL"))
    private void extractNative(LightmapRenderState state, float deltaTicks, CallbackInfo ci) {
        BedrockLightmapParameters parameters = BedrockLightmapExtractor.extract(minecraft, deltaTicks);
        // OR-ing keeps any update Java already requested. Objects.equals treats two nulls as
        // equal, so switching between null and non-null parameters also counts as a change.
        state.needsUpdate |= !Objects.equals(parameters, viaFabricPlusBedrock$lastParameters);
        viaFabricPlusBedrock$lastParameters = parameters;
        ((IBedrockLightmapState) state).viaFabricPlusBedrock$lightmap(parameters);
    }
}
