/*
 * Exposes a single long counter, read as the texture's upload generation.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockDynamicTexture {

    long bedrock$uploadGeneration();
}
