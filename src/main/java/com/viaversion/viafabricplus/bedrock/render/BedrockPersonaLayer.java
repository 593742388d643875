/*
 * Renders a second PlayerModel with its own texture over a Bedrock player, both for the full body
 * and for a single first-person arm. submit skips players whose server-side body is hidden, poses
 * the surface model from the render state, and picks either a cached native material or a
 * translucent entity type. submitHand relies on prepareHand to reset and tilt one arm and always
 * uses the native material. Both paths submit at order 1.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/// Draws the Persona surface model of a Bedrock player.
final class BedrockPersonaLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final PlayerModel surfaceModel;
    private final Identifier surfaceTexture;
    /**
     * Keyed by the nether lighting flag, so at most two materials are built per layer.
     */
    private final Map<Boolean, RenderType> nativeMaterials = new HashMap<>();

    BedrockPersonaLayer(final AvatarRenderer<?> renderer, final PlayerModel surfaceModel, final Identifier texture) {
        super(renderer);
        this.surfaceModel = surfaceModel;
        this.surfaceTexture = texture;
    }

    @Override
    public void submit(
        final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight,
        AvatarRenderState renderState, float yRot, float xRot
    ) {
        if (!BedrockPlayerSkins.serverBodyVisible(renderState)) {
            return;
        }
        // Posed from the same render state as the player so the surface follows the body.
        surfaceModel.setupAnim(renderState);
        // Falls back to a translucent type on the surface texture whenever usesNativeMaterial
        // rejects this state.
        final RenderType renderType = BedrockPlayerRenderer.usesNativeMaterial(
            renderState,
            !renderState.isInvisible,
            false
        ) ? nativeMaterial() : RenderTypes.entityTranslucent(this.surfaceTexture);
        collector.order(1).submitModel(
            this.surfaceModel,
            renderState,
            poseStack,
            renderType,
            packedLight,
            OverlayTexture.NO_OVERLAY,
            renderState.outlineColor
        );
    }

    /// Renders a Persona arm with an optional sleeve.
    void submitHand(
        final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight,
        final boolean rightHand, final boolean sleeveVisible
    ) {
        final var arm = prepareHand(surfaceModel, rightHand, sleeveVisible);
        // Unlike submit, the hand is drawn with the native material no matter whether the player
        // is invisible.
        collector.order(1).submitModelPart(
            arm, poseStack, nativeMaterial(), packedLight, OverlayTexture.NO_OVERLAY, null);
    }

    /// Resets the arm's pose and sets the first-person arm tilt before the part is submitted.
    static ModelPart prepareHand(
        final PlayerModel model, final boolean rightHand, final boolean sleeveVisible
    ) {
        // Mutates the shared model: all parts under the chosen arm return to their default pose,
        // both sleeves follow sleeveVisible, and the arms get Z tilts of -0.1 (left) and 0.1
        // (right) radians.
        final var arm = rightHand ? model.rightArm : model.leftArm;
        arm.getAllParts().forEach(ModelPart::resetPose);
        arm.visible = true;
        model.leftSleeve.visible = sleeveVisible;
        model.rightSleeve.visible = sleeveVisible;
        model.leftArm.zRot = -0.1f;
        model.rightArm.zRot = 0.1f;
        return arm;
    }

    private RenderType nativeMaterial() {
        // One material is cached per nether lighting mode.
        final boolean netherMode = BedrockActorRenderTypes.usesNetherLighting();
        // The material is built once per lighting mode and reused on later frames.
        return nativeMaterials.computeIfAbsent(
            netherMode,
            ignored -> BedrockActorRenderTypes.create(
                surfaceTexture,
                false,
                false,
                false,
                1f,
                BedrockActorUvTransform.IDENTITY,
                netherMode
            )
        );
    }
}
