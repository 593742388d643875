/*
 * Draws a player with a Bedrock skin using a model that is passed in. The constructor adds one
 * persona layer for each surface and then one costume layer. getRenderType hides the body when the
 * server says it is not visible. Visible, opaque, non-spectator bodies use a native material,
 * cached by texture and the current nether-lighting flag. Each first-person hand draws the base
 * arm first and then asks every persona layer to draw its matching hand part.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class BedrockPlayerRenderer extends AvatarRenderer<AbstractClientPlayer> {
    /**
     * Holds one render type per texture and nether-lighting pair, so repeated calls return the
     * same object instead of building a new one each time.
     */
    private final Map<MaterialKey, RenderType> nativeMaterials = new HashMap<>();
    /**
     * Kept apart from the general layer list so first-person hand drawing can reach the persona
     * layers directly.
     */
    private final List<BedrockPersonaLayer> personaLayers = new ArrayList<>();

    BedrockPlayerRenderer(final EntityRendererProvider.Context context, final PlayerModel model, final boolean slim, final List<Surface> surfaces) {
        super(context, slim);
        // Replaces the model set up by the superclass constructor, so body and hand drawing both
        // use the given model.
        this.model = model;
        // Persona layers are added in surface list order, and the costume layer is added after all
        // of them.
        for (final Surface surface : surfaces) {
            final BedrockPersonaLayer layer = new BedrockPersonaLayer(this, surface.model(), surface.texture());
            this.personaLayers.add(layer);
            addLayer(layer);
        }
        addLayer(new BedrockPlayerCostumeLayer(this));
    }

    @Override
    protected RenderType getRenderType(final AvatarRenderState state, final boolean visible, final boolean translucent, final boolean glowing) {
        // A null render type makes the base renderer skip the body model, so the server's
        // hidden-body state takes precedence over everything below.
        if (!BedrockPlayerSkins.serverBodyVisible(state)) {
            return null;
        }
        // Example: visible=true, translucent=false and not spectating picks the native material;
        // the translucent or spectator cases fall through to the vanilla render type.
        if (usesNativeMaterial(state, visible, translucent)) {
            return nativeMaterial(this.getTextureLocation(state));
        }
        return super.getRenderType(state, visible, translucent, glowing);
    }

    static boolean usesNativeMaterial(final AvatarRenderState state, final boolean visible, final boolean translucent) {
        return visible && !translucent && !state.isSpectator;
    }

    @Override
    public void renderRightHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean hasSleeve) {
        submitHand(poseStack, collector, packedLight, skinTexture, true, hasSleeve);
    }

    @Override
    public void renderLeftHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean hasSleeve) {
        submitHand(poseStack, collector, packedLight, skinTexture, false, hasSleeve);
    }

    private void submitHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final Identifier skinTexture, final boolean right, final boolean hasSleeve) {
        // The arm and the sleeve are decided separately, so a hand can show only its sleeve.
        final BedrockPlayerSkins.HandVisibility visibility = BedrockPlayerSkins.firstPersonHand(skinTexture, right, hasSleeve);
        if (!visibility.arm() && !visibility.sleeve()) {
            return;
        }
        // skipDraw is set on every call because the same arm part is reused. It suppresses only
        // the arm's own cubes, so with arm=false and sleeve=true the sleeve still draws.
        final ModelPart arm = BedrockPersonaLayer.prepareHand(this.model, right, visibility.sleeve());
        arm.skipDraw = !visibility.arm();
        collector.submitModelPart(arm, poseStack, nativeMaterial(skinTexture), packedLight, OverlayTexture.NO_OVERLAY, null);
        // Persona layers draw after the base arm, using the same sleeve decision.
        for (final BedrockPersonaLayer layer : this.personaLayers) {
            layer.submitHand(poseStack, collector, packedLight, right, visibility.sleeve());
        }
    }

    private RenderType nativeMaterial(final Identifier texture) {
        // The nether-lighting flag is read at each call, so a change in lighting selects or
        // creates a separate cached render type for the same texture.
        final MaterialKey key = new MaterialKey(texture, BedrockActorRenderTypes.usesNetherLighting());
        // Built with culling off, lighting on, a multiplier of 1 and the identity UV transform.
        return this.nativeMaterials.computeIfAbsent(key, material -> BedrockActorRenderTypes.create(
                material.texture(),
                false,
                false,
                false,
                1F,
                BedrockActorUvTransform.IDENTITY,
                material.netherLighting()
        ));
    }

    private record MaterialKey(Identifier texture, boolean netherLighting) {
    }

    /**
     * Pairs the model and the texture that one persona layer draws.
     */
    record Surface(PlayerModel model, Identifier texture) {
    }
}
