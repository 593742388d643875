/*
 * Makes Iris extended (pack) shaders use the adjusted alpha cutoff and the Bedrock source-alpha
 * uniforms. After construction a BedrockIrisAlphaUniforms is built for the program id. During
 * iris$setupState, each read of the alphaTest field is replaced by BedrockShaderAlpha.reference of
 * its value, and the source-alpha uniforms are bound at the end of setup. This differs from the
 * fallback shader path, which records glUniform1f calls.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderAlpha;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisAlphaUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class MixinIrisMaterialAlpha {

    /**
     * Set at the end of the constructor, so it is non-null by the time setupState runs.
     */
    @Unique private BedrockIrisAlphaUniforms bedrock$sourceAlpha;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bedrock$locations(final CallbackInfo callback) {
        bedrock$sourceAlpha = new BedrockIrisAlphaUniforms(((GlProgram) (Object) this).getProgramId());
    }

    @Inject(method = "iris$setupState", at = @At("RETURN"))
    private void bedrock$bindSourceAlpha(final CallbackInfo callback) {
        // This runs at RETURN, after the alpha reference has been uploaded during setup.
        bedrock$sourceAlpha.bind();
    }

    @ModifyExpressionValue(
        method = "iris$setupState",
        at = @At(
            value = "FIELD",
            target = "Lnet/irisshaders/iris/pipeline/programs/ExtendedShader;alphaTest:F"
        )
    )
    private float bedrock$alphaReference(final float reference) {
        // Only the value read inside setupState changes; the alphaTest field keeps Iris's value,
        // so each setup maps the original again rather than an already-mapped one.
        return BedrockShaderAlpha.reference(reference);
    }
}
