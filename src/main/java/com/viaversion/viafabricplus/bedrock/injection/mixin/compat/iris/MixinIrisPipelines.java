/*
 * Changes which render pipeline the Iris pipeline lookup resolves. At the head of getPipeline, the
 * first RenderPipeline argument is replaced with BedrockShaderPipelines.equivalent of itself. The
 * rest of the method then works on that substitute.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisPipelines", remap = false)
public abstract class MixinIrisPipelines {

    @ModifyVariable(
        method = "getPipeline",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private static RenderPipeline bedrock$shaderEquivalent(final RenderPipeline pipeline) {
        // Because this runs at HEAD, every later use of the argument inside getPipeline sees the
        // substitute.
        return BedrockShaderPipelines.equivalent(pipeline);
    }
}
