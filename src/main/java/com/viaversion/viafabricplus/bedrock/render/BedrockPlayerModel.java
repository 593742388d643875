/*
 * A player model that keeps the vanilla skeleton unless the render state carries a Bedrock emote
 * pose. The children map passed in is mutated in place. Each setupAnim restores it to the ordinary
 * parts and runs the vanilla setup. When a non-empty pose exists, it feeds that pose and body
 * visibility to the animated model, copies the humanoid pose across and replaces the children with
 * the single animated root.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Matrix4f;

/// Keeps ordinary Java skeletons in control except for a selected Bedrock emote.
final class BedrockPlayerModel extends PlayerModel {
    private final Map<String, ModelPart> children;
    private final Map<String, ModelPart> ordinary;
    private final BedrockAnimatedModel animated;

    BedrockPlayerModel(
        final ModelPart root, final boolean slim, final Map<String, ModelPart> children,
        final BedrockAnimatedModel animated
    ) {
        super(root, slim);
        this.children = children;
        // An immutable snapshot of the original children, used to restore the vanilla hierarchy on
        // every frame.
        this.ordinary = Map.copyOf(children);
        this.animated = animated;
    }

    @Override
    public void setupAnim(final AvatarRenderState state) {
        children.clear();
        children.putAll(ordinary);
        super.setupAnim(state);
        // States that are not Bedrock states, or that carry an empty pose, leave the vanilla parts
        // in place.
        if (!(state instanceof BedrockPlayerAnimationState emote)
            || emote.bedrockAnimationPose().isEmpty()) {
            return;
        }
        animated.pose(emote.bedrockAnimationPose());
        animated.visibility(emote.bedrockBodyVisibility());
        animated.copyHumanoidPose(this);
        children.clear();
        children.put("animated", animated.model().root());
    }

    Map<String, Matrix4f> boneMatrices() {
        return animated.boneMatrices();
    }

    Map<String, Matrix4f> animatedDeformations() {
        // Deformations are exposed only while the animated root is installed, that is after a
        // setupAnim that applied an emote; otherwise the result is null.
        return children.get("animated") == animated.model().root() ? animated.deformations() : null;
    }
}
