/*
 * Gives each OpenGL backend pipeline a stored alpha reference and routes its bind call through
 * BedrockShaderAlpha.bind. The value is written from outside through the IBedrockShaderPipeline
 * setter, which the compilation mixin in this package calls after each compiled-pipeline lookup.
 * The last value written is the one used at bind time.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockShaderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderAlpha;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Binds each OpenGL pipeline together with the Bedrock alpha reference recorded for it.
 */
@Mixin(GlRenderPipeline.class)
public abstract class MixinNativeShaderBinding implements IBedrockShaderPipeline {

    /**
     * NaN marks that no reference has been written yet; it is passed to BedrockShaderAlpha.bind
     * just like any other value.
     */
    @Unique private float bedrock$alphaReference = Float.NaN;

    @Override
    public void bedrock$alphaReference(final float alphaReference) {
        // This is a plain overwrite, so a backend pipeline reached through several requested
        // pipelines keeps the reference from the latest lookup.
        this.bedrock$alphaReference = alphaReference;
    }

    @WrapMethod(method = "bind")
    private void bedrock$material(final Operation<Void> original) {
        // The original bind runs inside the callback given to BedrockShaderAlpha.bind, so that
        // method decides what happens around the real bind.
        BedrockShaderAlpha.bind(bedrock$alphaReference, () -> original.call());
    }
}
