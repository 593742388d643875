package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/// The placement that native actors share with Java's living entity renderer.
public final class BedrockEntityRenderer {
    /// Height of the Java model origin above the feet, in blocks (24 model pixels).
    private static final float MODEL_ORIGIN = 1.5F;

    private BedrockEntityRenderer() {
    }

    /// Turns a pose stack at the actor's feet into Java model space: faces the body yaw, scales about the feet and
    /// flips x and y so model parts (y down, origin 24 pixels above the feet) stand upright. It is the transform
    /// BedrockAnimatedModel.worldLocator applies, so locators and drawn geometry agree.
    public static void applyActorTransform(final PoseStack poses, final float yaw, final float scale) {
        // JOML post-multiplies, so vertices see these steps in reverse order: down 1.5, flip,
        // scale, then turn. A model point at (0, 0, 0) lands 1.5 × scale blocks above the feet.
        poses.mulPose(new Matrix4f()
                .rotationY((float) Math.toRadians(180.0F - yaw))
                .scale(scale)
                .scale(-1.0F, -1.0F, 1.0F)
                .translate(0.0F, -MODEL_ORIGIN, 0.0F));
    }
}
