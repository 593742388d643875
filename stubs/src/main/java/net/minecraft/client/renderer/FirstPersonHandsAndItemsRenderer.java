/*
 * Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer (plain stand-in of the host, see README): submits the
 * local player's first-person hands: the view is tilted by the pitch and turned by the yaw the player's view lags
 * behind by, then each hand with its item is submitted, raised by the hand's height; a hand without an item shows
 * the arm only for the main hand. The host draws nothing, so an arm or item submits no geometry.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
    private int submittedArms;

    public void submitHandsWithItems(final float partialTicks, final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector,
                                     final PlayerRenderState playerRenderState, final FirstPersonHandsAndItemsRenderState state) {
        final float pitch = playerRenderState.avatarRenderState.xRot;
        final float yaw = playerRenderState.avatarRenderState.yRot;
        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.XP, pitch * 0.1F);
        poseStack.rotateDegrees(Axis.YP, yaw * 0.1F);
        final float attack = playerRenderState.avatarRenderState.swingAnimation;
        submitArmWithItem(playerRenderState, state, partialTicks, attack, InteractionHand.MAIN_HAND, attack, state.mainHandItem,
                1.0F - (state.oldMainHandHeight + (state.mainHandHeight - state.oldMainHandHeight) * partialTicks), poseStack,
                submitNodeCollector, playerRenderState.avatarRenderState.lightCoords);
        // The off hand never swings here; Minecraft gives the swing to whichever hand the player
        // swung with.
        submitArmWithItem(playerRenderState, state, partialTicks, attack, InteractionHand.OFF_HAND, 0.0F, state.offHandItem,
                1.0F - (state.oldOffHandHeight + (state.offHandHeight - state.oldOffHandHeight) * partialTicks), poseStack,
                submitNodeCollector, playerRenderState.avatarRenderState.lightCoords);
        poseStack.popPose();
    }

    private void submitArmWithItem(final PlayerRenderState playerRenderState, final FirstPersonHandsAndItemsRenderState state,
                                   final float partialTicks, final float attack, final InteractionHand hand, final float swing,
                                   final ItemStack itemStack, final float equipProgress, final PoseStack poseStack,
                                   final SubmitNodeCollector submitNodeCollector, final int packedLight) {
        poseStack.pushPose();
        poseStack.translate(0.0F, -0.6F * equipProgress, 0.0F);
        if (itemStack.isEmpty() && hand == InteractionHand.MAIN_HAND && !playerRenderState.avatarRenderState.isInvisible) {
            renderPlayerHand(poseStack, submitNodeCollector, packedLight);
        }
        poseStack.popPose();
    }

    private void renderPlayerHand(final PoseStack poseStack, final SubmitNodeCollector submitNodeCollector, final int packedLight) {
        submittedArms++;
    }

    /// How many times an empty main hand's arm was submitted.
    public int submittedArms() {
        return submittedArms;
    }
}
