/*
 * Returns the BedrockGuiActorRenderer held by the implementing object.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;

public interface IBedrockGuiActorRenderer {

    BedrockGuiActorRenderer stackanvil$guiActorRenderer();
}
