/*
 * Makes the Iris fallback shader use an adjusted alpha cutoff. While the constructor runs, each
 * glUniform1f call it makes is seen, and the last location and value are kept. After construction
 * a BedrockIrisAlphaUniforms is built for the program id. Each time iris$setupState runs, the kept
 * reference is passed through BedrockShaderAlpha.reference and written again right after the
 * program is made current, and the source-alpha uniforms are bound at the end. So the order needed
 * is the constructor first, then setupState.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderAlpha;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisAlphaUniforms;

import org.lwjgl.opengl.GL46C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.FallbackShader", remap = false)
public abstract class MixinIrisFallbackAlpha {

    /**
     * A value of -1 means no glUniform1f call was seen in the constructor; this turns off the
     * upload in setupState.
     */
    @Unique private int bedrock$alphaLocation = -1;
    /**
     * This is the raw value Iris gave. It is stored unadjusted so that
     * BedrockShaderAlpha.reference can map it again on every setup.
     */
    @Unique private float bedrock$alphaReference;
    /**
     * Created once per shader instance, at the end of the constructor, and reused on every setup.
     */
    @Unique private BedrockIrisAlphaUniforms bedrock$sourceAlpha;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void bedrock$locations(final CallbackInfo callback) {
        bedrock$sourceAlpha = new BedrockIrisAlphaUniforms(((GlProgram) (Object) this).getProgramId());
    }

    @Inject(method = "iris$setupState", at = @At("RETURN"))
    private void bedrock$bindSourceAlpha(final CallbackInfo callback) {
        // This runs at RETURN of setupState, after the alpha upload below has already happened.
        bedrock$sourceAlpha.bind();
    }

    @WrapOperation(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL46C;glUniform1f(IF)V")
    )
    private void bedrock$rememberAlpha(
        final int location, final float reference, final Operation<Void> original
    ) {
        // Each glUniform1f in the constructor overwrites these fields, so if the constructor makes
        // more than one call, the last one is kept.
        bedrock$alphaLocation = location;
        bedrock$alphaReference = reference;
        // The original call still goes through, so the uniform holds Iris's value until the first
        // setup replaces it.
        original.call(location, reference);
    }

    /**
     * The shift AFTER _glUseProgram matters: glUniform1f writes to the program that is current, so
     * uploading earlier would change another program.
     */
    @Inject(
        method = "iris$setupState",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_glUseProgram(I)V",
            shift = At.Shift.AFTER
        )
    )
    private void bedrock$alphaReference(final CallbackInfo callback) {
        // Without this check a shader whose constructor set no uniform would upload to location
        // -1.
        if (bedrock$alphaLocation >= 0) {
            GL46C.glUniform1f(bedrock$alphaLocation, BedrockShaderAlpha.reference(bedrock$alphaReference));
        }
    }
}
