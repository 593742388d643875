/*
 * Caches the three alpha uniform locations of one linked program and uploads the current Bedrock
 * alpha state into them; glUniform targets the bound program, so bind must run while that program
 * is in use.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import com.viaversion.viafabricplus.bedrock.render.BedrockShaderAlpha;

import org.lwjgl.opengl.GL46C;

public final class BedrockIrisAlphaUniforms {
    private final int enabled;
    private final int reference;
    private final int sampler;

    public BedrockIrisAlphaUniforms(final int program) {
        enabled = GL46C.glGetUniformLocation(program, BedrockIrisAlpha.ENABLED);
        reference = GL46C.glGetUniformLocation(program, BedrockIrisAlpha.REFERENCE);
        sampler = GL46C.glGetUniformLocation(program, BedrockIrisAlpha.SAMPLER);
    }

    public void bind() {
        // NaN works as a "no reference" sentinel, which turns the test off and uploads 0 as the
        // reference.
        final float nativeReference = BedrockShaderAlpha.reference(Float.NaN);
        GL46C.glUniform1i(enabled, Float.isNaN(nativeReference) ? 0 : 1);
        GL46C.glUniform1f(reference, Float.isNaN(nativeReference) ? 0F : nativeReference);
        GL46C.glUniform1i(sampler, 0);
    }
}
