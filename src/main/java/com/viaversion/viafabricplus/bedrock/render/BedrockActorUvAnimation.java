/*
 * Holds the four UV animation expressions of a Bedrock render controller and evaluates them
 * against an animation playback to produce a UV transform.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

record BedrockActorUvAnimation(String offsetU, String offsetV, String scaleU, String scaleV) {

    static BedrockActorUvAnimation compile(final BedrockRenderController.UvAnimation animation) {
        return new BedrockActorUvAnimation(animation.offsetU(), animation.offsetV(), animation.scaleU(), animation.scaleV());
    }

    /**
     * Offsets are evaluated with 0 and scales with 1 as the second argument, the same values that
     * make up BedrockActorUvTransform.IDENTITY.
     */
    BedrockActorUvTransform evaluate(final BedrockActorAnimation.Playback playback) {
        return new BedrockActorUvTransform(
                playback.expression(offsetU, 0), playback.expression(offsetV, 0),
                playback.expression(scaleU, 1), playback.expression(scaleV, 1)
        );
    }
}
