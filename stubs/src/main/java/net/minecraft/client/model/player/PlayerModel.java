/*
 * Stand-in for Minecraft's PlayerModel (plain stand-in of the host, see README): the player's part tree (head with the
 * hat, body with the jacket, arms with sleeves, legs with pants, each overlay a child of its limb) posed from an
 * avatar's render state: head turn, walking swing of arms and legs, crouching; slim models have 3-pixel arms.
 */
package net.minecraft.client.model.player;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

public class PlayerModel extends Model<AvatarRenderState> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart jacket;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public final ModelPart rightPants;
    public final ModelPart leftPants;
    private final boolean slim;

    public PlayerModel(final ModelPart root, final boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        this.slim = slim;
        head = root.getChild("head");
        hat = head.getChild("hat");
        body = root.getChild("body");
        jacket = body.getChild("jacket");
        rightArm = root.getChild("right_arm");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftArm = root.getChild("left_arm");
        leftSleeve = leftArm.getChild("left_sleeve");
        rightLeg = root.getChild("right_leg");
        rightPants = rightLeg.getChild("right_pants");
        leftLeg = root.getChild("left_leg");
        leftPants = leftLeg.getChild("left_pants");
    }

    public boolean slim() {
        return slim;
    }

    @Override
    public void setupAnim(final AvatarRenderState state) {
        super.setupAnim(state);
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        // Limbs swing in opposite pairs, a full cycle every 10.5 units walked, as wide as the walking speed.
        final float swing = state.walkAnimationPos * 0.6F;
        final float speed = Math.min(state.walkAnimationSpeed, 1.0F);
        rightArm.xRot += Mth.cos(swing + Mth.PI) * speed;
        leftArm.xRot += Mth.cos(swing) * speed;
        rightLeg.xRot += Mth.cos(swing) * 1.2F * speed;
        leftLeg.xRot += Mth.cos(swing + Mth.PI) * 1.2F * speed;
        if (state.isCrouching) {
            // Leaning forward: the upper body tilts and drops, the legs step back.
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            head.y += 4.0F;
            body.y += 3.0F;
            rightArm.y += 3.0F;
            leftArm.y += 3.0F;
            rightLeg.z += 4.0F;
            leftLeg.z += 4.0F;
        }
    }
}
