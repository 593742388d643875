/*
 * Adds three Bedrock fields to the avatar render state, each with a getter and a setter from
 * BedrockPlayerAnimationState and BedrockPlayerAttachables.State. The fields are body visibility,
 * a list of attachable surfaces, and a string-keyed map of BedrockBoneAnimation transforms.
 * Defaults are UNSPECIFIED, an empty immutable list and an empty immutable map, so a reader gets a
 * usable value before any setter has run on that state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class MixinAvatarAnimationState
        implements BedrockPlayerAnimationState, BedrockPlayerAttachables.State {

    @Unique private BedrockActorAnimation.Visibility bedrock$bodyVisibility = BedrockActorAnimation.Visibility.UNSPECIFIED;

    @Override
    public BedrockActorAnimation.Visibility bedrockBodyVisibility() {
        return this.bedrock$bodyVisibility;
    }

    @Override
    public void bedrockBodyVisibility(final BedrockActorAnimation.Visibility value) {
        this.bedrock$bodyVisibility = value;
    }

    /**
     * List.of() is immutable, so the default cannot be added to; callers swap in a new list
     * through the setter.
     */
    @Unique private List<BedrockPlayerAttachables.Surface> bedrock$attachables = List.of();

    @Override
    public List<BedrockPlayerAttachables.Surface> bedrockAttachables() {
        return this.bedrock$attachables;
    }

    @Override
    public void bedrockAttachables(final List<BedrockPlayerAttachables.Surface> value) {
        // Keeps the reference as given rather than a copy, so later changes to the passed list
        // show through the getter.
        this.bedrock$attachables = value;
    }

    /**
     * Map.of() is immutable; a pose is supplied by replacing the whole map through the setter.
     */
    @Unique private Map<String, BedrockBoneAnimation.Transform> bedrock$animationPose = Map.of();

    @Override
    public Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose() {
        return this.bedrock$animationPose;
    }

    @Override
    public void bedrockAnimationPose(final Map<String, BedrockBoneAnimation.Transform> value) {
        // Keeps the map reference as given, with no copy.
        this.bedrock$animationPose = value;
    }
}
