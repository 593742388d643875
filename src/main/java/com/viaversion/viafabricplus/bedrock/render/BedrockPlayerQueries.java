package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

/// Animation queries used by Bedrock player emotes.
final class BedrockPlayerQueries {
    private BedrockPlayerQueries() {
    }

    /// Answers the head pitch for index 0 and 0 for any other argument.
    static BedrockActorAnimation.Query headPitch(final float degrees) {
        // The index is truncated, so 0.9 and -0.5 count as 0. Non-numeric, NaN or infinite
        // arguments, and any count other than one, give 0.
        return arguments -> arguments.size() == 1
            && arguments.getFirst() instanceof Number index
            && Float.isFinite(index.floatValue())
            && (int) index.floatValue() == 0 ? degrees : 0f;
    }

}
