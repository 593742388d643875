/*
 * Exposes an animated entity's current pose, a map from string keys to bone animation transforms,
 * together with its animation visibility.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

public interface BedrockAnimatedEntityState {
    Map<String, BedrockBoneAnimation.Transform> pose();

    BedrockActorAnimation.Visibility visibility();
}
