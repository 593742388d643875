/*
 * Injects a Bedrock-style alpha-reference discard into GLSL shader source. transform picks the
 * stage from the Iris parameters, while fallback does the same work on raw source text through a
 * new transformer. The vertex stage writes a UV varying and the fragment stage reads it, so both
 * stages of a program must be patched or the program will not link. The three public uniform names
 * are the contract with BedrockIrisAlphaUniforms, which looks each one up by exact string.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;

/**
 * Adds a Bedrock alpha-reference discard to Iris shaders.
 *
 * The vertex stage passes its texture UV to the fragment stage, which samples the source texture and
 * discards texels whose alpha does not exceed the reference.
 */
public final class BedrockIrisAlpha {
    /**
     * Uniform names are matched by string in BedrockIrisAlphaUniforms, so renaming one here
     * without the other leaves that location at -1.
     */
    public static final String ENABLED = "iris_bedrock_AlphaEnabled";
    public static final String REFERENCE = "iris_bedrock_AlphaReference";
    public static final String SAMPLER = "iris_bedrock_SourceTexture";
    /**
     * Private because only the two stages injected here need to agree on this varying's name.
     */
    private static final String UV = "iris_bedrock_SourceUv";

    private BedrockIrisAlpha() {
    }

    /**
     * Supports textured vanilla programs other than clouds that have no geometry or tessellation stage.
     */
    public static boolean supports(final Parameters parameters) {
        return parameters instanceof final VanillaParameters vanilla
            && vanilla.inputs.hasTex()
            && !vanilla.isClouds()
            && !vanilla.hasGeometry
            && !vanilla.hasTesselation;
    }

    /**
     * Wraps the given alpha test so it only runs while the Bedrock alpha test is disabled.
     */
    public static String javaAlphaTest(final String expression) {
        // The expression is pasted in verbatim, so it must be complete GLSL statements; for
        // example "discard;" becomes a block that runs only while the int uniform is 0.
        return "if (" + ENABLED + " == 0) {\n" + expression + "\n}\n";
    }

    public static void transform(
        final ASTParser parser,
        final TranslationUnit tree,
        final Parameters parameters
    ) {
        // Unsupported programs are left unchanged and declare none of the uniforms.
        if (!supports(parameters)) {
            return;
        }

        // Stages other than vertex and fragment get no injection.
        if (parameters.type == PatchShaderType.VERTEX) {
            vertex(parser, tree, "iris_UV0");
        } else if (parameters.type == PatchShaderType.FRAGMENT) {
            fragment(parser, tree);
        }
    }

    /**
     * Works without Parameters, so no supports check runs here; the caller picks the stage with
     * the vertex flag.
     */
    public static String fallback(final String source, final boolean vertex) {
        final SingleASTTransformer<JobParameters> transformer = new SingleASTTransformer<>();
        transformer.setTransformation(tree -> {
            if (vertex) {
                // Unpatched source exposes the attribute as UV0, while the Iris path above passes
                // iris_UV0.
                vertex(transformer, tree, "UV0");
            } else {
                fragment(transformer, tree);
            }
        });
        return transformer.transform(source);
    }

    private static void vertex(final ASTParser parser, final TranslationUnit tree, final String attribute) {
        tree.parseAndInjectNode(
            parser,
            ASTInjectionPoint.BEFORE_DECLARATIONS,
            "out vec2 " + UV + ';'
        );
        // Prepended so the varying is written before any of the original main body runs.
        tree.prependMainFunctionBody(parser, UV + " = " + attribute + ';');
    }

    private static void fragment(final ASTParser parser, final TranslationUnit tree) {
        tree.parseAndInjectNodes(
            parser,
            ASTInjectionPoint.BEFORE_DECLARATIONS,
            "in vec2 " + UV + ';',
            "uniform int " + ENABLED + ';',
            "uniform float " + REFERENCE + ';',
            "uniform sampler2D " + SAMPLER + ';'
        );
        // Written as a negated greater-than so a NaN alpha is also discarded; with reference 0.5,
        // alpha 0.5 is discarded and 0.6 is kept. It samples the raw source texture, not the
        // shader's final color.
        tree.prependMainFunctionBody(parser,
            "if (" + ENABLED + " != 0 && !(texture(" + SAMPLER + ", "
            + UV + ").a > " + REFERENCE + ")) { discard; }"
        );
    }
}
