package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.samplers.IrisSamplers", remap = false)
public abstract class MixinIrisAlphaSampler {

    @WrapOperation(
        method = "addLevelSamplers",
        at = @At(
            value = "INVOKE",
            target = "Lnet/irisshaders/iris/gl/sampler/SamplerHolder;addExternalSampler(I[Ljava/lang/String;)V"
        )
    )
    private static void bedrock$source(
        final SamplerHolder samplers, final int unit, final String[] names, final Operation<Void> original
    ) {
        // The original registration runs first and unchanged for every unit, so Iris keeps all of
        // its own names.
        original.call(samplers, unit, names);
        if (unit == 0) {
            // This direct call is not wrapped itself, since the wrap only covers calls made inside
            // addLevelSamplers, so it cannot recurse.
            samplers.addExternalSampler(0, "iris_bedrock_SourceTexture");
        }
    }
}
