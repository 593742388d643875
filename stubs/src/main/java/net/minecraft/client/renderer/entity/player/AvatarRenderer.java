/*
 * Stand-in for Minecraft's AvatarRenderer (plain stand-in of the host, see README): the renderer of player-shaped
 * entities through the player model (wide or slim arms) textured by the avatar's skin. Its state adds the skin, the
 * posture, the arm swing, the held and worn items; first-person hands submit one arm (with or without its sleeve).
 */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;

/**
 * Poses and textures a player-shaped entity. extractRenderState copies the skin, posture, swing
 * and copies of the held and worn items into the state. The hand methods reset the model and
 * submit one arm for first-person view. The model's parts are built in code on the 64x64 skin
 * layout, with slim arms one unit narrower. Minecraft's renderer bakes its model from the
 * context's layer definitions and adds armour, held-item, head, wing and other layers. This stub
 * builds the parts itself and adds no layers, so the inherited layer list stays empty and only the
 * body is submitted.
 */
public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    /// The texture of an avatar without a skin.
    private static final Identifier DEFAULT_SKIN = Identifier.parse("textures/entity/player/wide/steve.png");

    public AvatarRenderer(final EntityRendererProvider.Context context, final boolean slim) {
        super(context, new PlayerModel(playerTree(slim), slim), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(final AvatarRenderState state) {
        return state.skin == null || state.skin.body() == null ? DEFAULT_SKIN : state.skin.body().texturePath();
    }

    @Override
    public void extractRenderState(final T entity, final AvatarRenderState state, final float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        if (entity instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
        }
        state.isCrouching = entity.isCrouching();
        state.isFallFlying = entity.isFallFlying();
        state.isVisuallySwimming = entity.isVisuallySwimming();
        state.isPassenger = entity.isPassenger();
        state.isSpectator = entity.isSpectator();
        state.swimAmount = entity.getSwimAmount(partialTick);
        state.swingAnimation = entity.getSwingAnimation(partialTick);
        final boolean rightMain = entity.getMainArm() == HumanoidArm.RIGHT;
        state.rightHandItemStack = entity.getItemInHand(rightMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).copy();
        state.leftHandItemStack = entity.getItemInHand(rightMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).copy();
        state.rightHandItemState.update(state.rightHandItemStack);
        state.leftHandItemState.update(state.leftHandItemStack);
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.headItem.update(state.headEquipment);
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
        if (entity.getPose() == Pose.SLEEPING) {
            state.bedOrientation = Direction.NORTH;
        }
    }

    public void renderRightHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight,
                                final Identifier skinTexture, final boolean hasSleeve) {
        renderHand(poseStack, collector, packedLight, skinTexture, model.rightArm, model.rightSleeve, hasSleeve);
    }

    public void renderLeftHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight,
                               final Identifier skinTexture, final boolean hasSleeve) {
        renderHand(poseStack, collector, packedLight, skinTexture, model.leftArm, model.leftSleeve, hasSleeve);
    }

    private void renderHand(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight,
                            final Identifier skinTexture, final ModelPart arm, final ModelPart sleeve, final boolean hasSleeve) {
        model.resetPose();
        arm.visible = true;
        sleeve.visible = hasSleeve;
        arm.zRot = arm == model.rightArm ? 0.1F : -0.1F;
        collector.submitModelPart(arm, poseStack, RenderTypes.entityTranslucent(skinTexture), packedLight,
                OverlayTexture.NO_OVERLAY, null);
    }

    /// The player's parts on the 64x64 skin layout: each limb at its joint with its overlay (grown by half a pixel,
    /// a quarter on the arms and legs) as a child.
    private static ModelPart playerTree(final boolean slim) {
        final float arm = slim ? 3.0F : 4.0F;
        final Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("head", limb(0, 0, -4, -8, -4, 8, 8, 8, 0.0F, 0.0F, 0.0F, "hat", 32, 0, 0.5F));
        children.put("body", limb(16, 16, -4, 0, -2, 8, 12, 4, 0.0F, 0.0F, 0.0F, "jacket", 16, 32, 0.25F));
        children.put("right_arm", limb(40, 16, slim ? -2 : -3, -2, -2, arm, 12, 4, -5.0F, slim ? 2.5F : 2.0F, 0.0F,
                "right_sleeve", 40, 32, 0.25F));
        children.put("left_arm", limb(32, 48, -1, -2, -2, arm, 12, 4, 5.0F, slim ? 2.5F : 2.0F, 0.0F, "left_sleeve", 48, 48,
                0.25F));
        children.put("right_leg", limb(0, 16, -2, 0, -2, 4, 12, 4, -1.9F, 12.0F, 0.0F, "right_pants", 0, 32, 0.25F));
        children.put("left_leg", limb(16, 48, -2, 0, -2, 4, 12, 4, 1.9F, 12.0F, 0.0F, "left_pants", 0, 48, 0.25F));
        return new ModelPart(List.of(), children);
    }

    private static ModelPart limb(final int u, final int v, final float x, final float y, final float z, final float width,
                                  final float height, final float depth, final float pivotX, final float pivotY,
                                  final float pivotZ, final String overlayName, final int overlayU, final int overlayV,
                                  final float grow) {
        final ModelPart overlay = new ModelPart(List.of(new ModelPart.Cube(overlayU, overlayV, x, y, z, width, height, depth, grow,
                grow, grow, false, 64.0F, 64.0F, EnumSet.allOf(Direction.class))), new LinkedHashMap<>());
        final Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put(overlayName, overlay);
        final ModelPart limb = new ModelPart(List.of(new ModelPart.Cube(u, v, x, y, z, width, height, depth, 0.0F, 0.0F, 0.0F,
                false, 64.0F, 64.0F, EnumSet.allOf(Direction.class))), children);
        limb.setInitialPose(PartPose.offsetAndRotation(pivotX, pivotY, pivotZ, 0.0F, 0.0F, 0.0F));
        limb.resetPose();
        return limb;
    }
}
