/*
 * Rewrites the GLSL source that Iris builds for fallback shaders, but only when the shader inputs
 * include a texture. The fragment alpha-test expression made by AlphaTest.toExpression during fsh
 * is wrapped by BedrockIrisAlpha.javaAlphaTest. After that, the finished vertex and fragment
 * sources are each passed through BedrockIrisAlpha.fallback, with true for the vertex stage and
 * false for the fragment stage. Untextured shaders pass through both steps unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisAlpha;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.fallback.ShaderSynthesizer", remap = false)
public abstract class MixinIrisFallbackTransform {

    @ModifyReturnValue(method = "vsh", at = @At("RETURN"))
    private static String bedrock$vertex(
        final String source, @Local(argsOnly = true) final ShaderAttributeInputs inputs
    ) {
        // The true flag marks the vertex stage.
        return inputs.hasTex() ? BedrockIrisAlpha.fallback(source, true) : source;
    }

    @ModifyReturnValue(method = "fsh", at = @At("RETURN"))
    private static String bedrock$fragment(
        final String source, @Local(argsOnly = true) final ShaderAttributeInputs inputs
    ) {
        // This runs on the full fragment source after the alpha expression below has already been
        // rewritten inside it.
        return inputs.hasTex() ? BedrockIrisAlpha.fallback(source, false) : source;
    }

    @WrapOperation(
        method = "fsh",
        at = @At(
            value = "INVOKE",
            target = "Lnet/irisshaders/iris/gl/blending/AlphaTest;toExpression(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"
        )
    )
    private static String bedrock$javaAlpha(
        final AlphaTest test,
        final String currentAlpha,
        final String colorTarget,
        final String indent,
        final Operation<String> original,
        @Local(argsOnly = true) final ShaderAttributeInputs inputs
    ) {
        // The original expression is always built first, and is then wrapped only for textured
        // inputs, so untextured fallback shaders keep Iris's plain alpha test.
        final String expression = original.call(test, currentAlpha, colorTarget, indent);
        return inputs.hasTex() ? BedrockIrisAlpha.javaAlphaTest(expression) : expression;
    }
}
