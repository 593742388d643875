/*
 * Declares two extra uniforms on the Iris common uniform holder once addDynamicUniforms returns.
 * They are an int iris_bedrock_AlphaEnabled and a float iris_bedrock_AlphaReference. Both are
 * registered as externally managed, so this holder supplies no value for them. The injection runs
 * at RETURN, so Iris's own dynamic uniforms are already in place.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public abstract class MixinIrisAlphaUniforms {

    @Inject(method = "addDynamicUniforms", at = @At("RETURN"))
    private static void bedrock$register(
        final DynamicUniformHolder uniforms, final FogMode fog, final CallbackInfo callback
    ) {
        // Both names must match the identifiers the shader sources use, or the declared uniforms
        // bind to nothing.
        uniforms.externallyManagedUniform("iris_bedrock_AlphaEnabled", UniformType.INT);
        uniforms.externallyManagedUniform("iris_bedrock_AlphaReference", UniformType.FLOAT);
    }
}
