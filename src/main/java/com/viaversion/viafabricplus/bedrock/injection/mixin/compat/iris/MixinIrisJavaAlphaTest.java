/*
 * Changes the alpha-test expression that the Iris CommonTransformer puts into pack shaders. Each
 * AlphaTest.toExpression call inside transform still builds its normal expression. That expression
 * is wrapped by BedrockIrisAlpha.javaAlphaTest only when BedrockIrisAlpha.supports accepts the
 * transform parameters.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisAlpha;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.transformer.CommonTransformer", remap = false)
public abstract class MixinIrisJavaAlphaTest {

    @WrapOperation(
        method = "transform",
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
        @Local(argsOnly = true) final Parameters parameters
    ) {
        final String expression = original.call(test, currentAlpha, colorTarget, indent);
        // The decision uses the parameters argument of the same transform call. When they are not
        // supported, the expression is returned exactly as Iris built it.
        return BedrockIrisAlpha.supports(parameters) ? BedrockIrisAlpha.javaAlphaTest(expression) : expression;
    }
}
