package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

/// Duck type injected into Java's per-frame player render state.
public interface BedrockPlayerAnimationState {
    /// Returns the evaluated body visibility.
    BedrockActorAnimation.Visibility bedrockBodyVisibility();

    /// Stores the evaluated body visibility.
    void bedrockBodyVisibility(BedrockActorAnimation.Visibility visibility);

    /// Returns the most recently evaluated generic Bedrock bone transforms.
    Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose();

    /// Stores the most recently evaluated generic Bedrock bone transforms.
    void bedrockAnimationPose(Map<String, BedrockBoneAnimation.Transform> pose);
}
