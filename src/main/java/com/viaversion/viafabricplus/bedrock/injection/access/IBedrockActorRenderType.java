/*
 * Two setters that let callers give a render type a UV transform and a light color multiplier.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

public interface IBedrockActorRenderType {

    void bedrock$uvTransform(BedrockActorUvTransform uvTransform);

    void bedrock$lightColorMultiplier(float lightColorMultiplier);
}
