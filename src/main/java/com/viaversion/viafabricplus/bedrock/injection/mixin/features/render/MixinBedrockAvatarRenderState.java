/*
 * Runs after vanilla has filled an avatar render state. It adds the Bedrock animation pose, the
 * body part visibility looked up by the entity's UUID, and the attachables to draw, then notifies
 * the GUI actor context that the state was extracted. The state is cast to the interfaces that
 * hold these values, so AvatarRenderState must implement them for the casts to succeed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Fills the player's render state with its Bedrock pose, body visibility and attachables.
@Mixin(AvatarRenderer.class)
public abstract class MixinBedrockAvatarRenderState {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void extractBedrockAnimation(final Avatar entity, final AvatarRenderState state, final float partialTick, final CallbackInfo ci) {
        final BedrockPlayerAnimationState animation = (BedrockPlayerAnimationState) state;
        // The pose is computed from the vanilla state already filled in and from the partial tick,
        // which is why this runs at TAIL.
        animation.bedrockAnimationPose(BedrockPlayerSkins.pose(entity, state, partialTick));
        animation.bedrockBodyVisibility(BedrockPlayerSkins.bodyVisibility(entity.getUUID()));
        ((BedrockPlayerAttachables.State) state).bedrockAttachables(BedrockPlayerAttachables.extract(entity, state, partialTick));
        // This is called last, once every Bedrock value on the state is set.
        BedrockGuiActorContext.extracted(state);
    }
}
