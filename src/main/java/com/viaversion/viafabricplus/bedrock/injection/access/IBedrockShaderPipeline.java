/*
 * A single setter that stores a float alpha reference on a shader pipeline.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockShaderPipeline {

    void bedrock$alphaReference(float alphaReference);
}
