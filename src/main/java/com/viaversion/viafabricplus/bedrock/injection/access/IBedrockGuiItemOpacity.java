/*
 * A paired getter and setter for a float item opacity on the implementing object.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockGuiItemOpacity {

    float stackanvil$itemOpacity();

    void stackanvil$itemOpacity(float itemOpacity);
}
