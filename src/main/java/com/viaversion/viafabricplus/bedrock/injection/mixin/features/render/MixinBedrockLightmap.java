/*
 * Takes over Lightmap.render whenever the render state carries Bedrock lightmap parameters,
 * drawing them into the lightmap's own texture through a lazily created BedrockLightmapRenderer.
 * That renderer is closed and dropped together with the lightmap. When the state has no
 * parameters, Java's render runs normally.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapRenderer;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Lightmap.class)
public abstract class MixinBedrockLightmap {
    @Unique private BedrockLightmapRenderer viaFabricPlusBedrock$renderer;

    @Shadow public abstract GpuTextureView getTextureView();

    /**
     * Renders the lightmap from Bedrock's parameters when they are present, replacing Java's render.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void renderNative(LightmapRenderState state, CallbackInfo ci) {
        BedrockLightmapParameters parameters = ((IBedrockLightmapState) state).viaFabricPlusBedrock$lightmap();
        if (parameters == null) {
            return;
        }
        // The texture is redrawn only when the state is flagged for an update. Java's render is
        // cancelled either way, so the texture keeps its last Bedrock contents between updates.
        if (state.needsUpdate) {
            // The renderer is created on first use and reused afterwards. closeNative resets it to
            // null, so a later render would build a new one.
            if (viaFabricPlusBedrock$renderer == null) {
                viaFabricPlusBedrock$renderer = new BedrockLightmapRenderer();
            }
            viaFabricPlusBedrock$renderer.render(getTextureView(), parameters);
        }
        ci.cancel();
    }

    /**
     * Closes the Bedrock lightmap renderer together with the lightmap.
     */
    @Inject(method = "close", at = @At("TAIL"))
    private void closeNative(CallbackInfo ci) {
        if (viaFabricPlusBedrock$renderer != null) {
            viaFabricPlusBedrock$renderer.close();
            viaFabricPlusBedrock$renderer = null;
        }
    }
}
