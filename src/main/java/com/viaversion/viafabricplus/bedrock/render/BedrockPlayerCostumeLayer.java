/*
 * Draws each costume attached to a player's render state as its own model, posing it from the same
 * state as the player. The cutout flag picks entityCutout over entityTranslucent for the costume
 * texture, and each costume is submitted at order 1 with the player's light and outline color.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/// Draws Bedrock player costume surfaces in a cutout or translucent RenderType.
final class BedrockPlayerCostumeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    BedrockPlayerCostumeLayer(final AvatarRenderer<?> renderer) {
        super(renderer);
    }

    @Override
    public void submit(
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final int packedLight,
        final AvatarRenderState renderState,
        final float yRot,
        final float xRot
    ) {
        // An empty costume list submits nothing.
        for (final var costume : BedrockPlayerSkins.costumes(renderState)) {
            // Each costume model is posed before its draw, since every costume model is a separate
            // instance.
            costume.model().setupAnim(renderState);
            final var renderType = costume.cutout()
                ? RenderTypes.entityCutout(costume.texture())
                : RenderTypes.entityTranslucent(costume.texture());
            collector.order(1).submitModel(
                costume.model(),
                renderState,
                poseStack,
                renderType,
                packedLight,
                OverlayTexture.NO_OVERLAY,
                renderState.outlineColor
            );
        }
    }
}
