/*
 * Composes a bone's local transform onto its parent matrix in place: translate by the bone's
 * offset, optionally drop the inherited rotation and scale, then rotate Z-Y-X and scale.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

final class BedrockBoneTransform {
    private BedrockBoneTransform() {
    }

    static Matrix4f compose(Matrix4f parent, ModelPart bone, boolean entityRelative) {
        parent.translate(bone.x, bone.y, bone.z);
        if (entityRelative) resetBasis(parent);
        return parent.rotateZYX(bone.zRot, bone.yRot, bone.xRot).scale(bone.xScale, bone.yScale, bone.zScale);
    }

    /**
     * Sets the first three columns to the identity, leaving the translation column intact.
     */
    static Matrix4f resetBasis(Matrix4f matrix) {
        return matrix.m00(1).m01(0).m02(0).m03(0)
                .m10(0).m11(1).m12(0).m13(0)
                .m20(0).m21(0).m22(1).m23(0);
    }
}
