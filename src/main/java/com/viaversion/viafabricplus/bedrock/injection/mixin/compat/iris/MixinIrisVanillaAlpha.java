/*
 * Hooks the Iris vanilla shader transformer and hands each transformed tree, with its parameters,
 * to BedrockIrisAlpha after Iris has made its own edits. @Pseudo lets the mixin apply without
 * failing when the Iris class is absent.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisAlpha;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;

import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Declares the Bedrock alpha test's inputs in every shader-pack program that wraps the Java alpha test.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.transformer.VanillaTransformer", remap = false)
public abstract class MixinIrisVanillaAlpha {

    /**
     * Injecting at TAIL means the Bedrock inputs are added to a tree Iris has already finished
     * rewriting. The root argument is accepted only to match the target's signature and is not
     * passed on.
     */
    @Inject(method = "transform", at = @At("TAIL"))
    private static void bedrock$alphaInputs(final ASTParser parser, final TranslationUnit tree, final Root root,
                                            final VanillaParameters parameters, final CallbackInfo ci) {
        BedrockIrisAlpha.transform(parser, tree, parameters);
    }
}
