/*
 * Wraps three ModelPart methods so that BedrockModelTransforms receives the part and its pose
 * stack, along with a Runnable that performs Java's original work with the same arguments. Drawing
 * and visiting both go through visit, while translateAndRotate goes through transform. In each
 * case BedrockModelTransforms decides whether and when the original runs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.render.BedrockModelTransforms;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes model part drawing, visiting and transforms through BedrockModelTransforms.
 */
@Mixin(ModelPart.class)
public abstract class MixinBedrockModelPartTransforms {
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V")
    private void nativeDrawing(
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight,
            int packedOverlay,
            int color,
            Operation<Void> original
    ) {
        // The double cast turns the mixin instance into the target ModelPart.
        BedrockModelTransforms.visit((ModelPart) (Object) this, poseStack, () -> original.call(poseStack, consumer, packedLight, packedOverlay, color));
    }

    @WrapMethod(method = "visit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/model/geom/ModelPart$Visitor;)V")
    private void nativeBounds(PoseStack poseStack, ModelPart.Visitor visitor, Operation<Void> original) {
        BedrockModelTransforms.visit((ModelPart) (Object) this, poseStack, () -> original.call(poseStack, visitor));
    }

    @WrapMethod(method = "translateAndRotate")
    private void nativeTransform(PoseStack poseStack, Operation<Void> original) {
        BedrockModelTransforms.transform((ModelPart) (Object) this, poseStack, () -> original.call(poseStack));
    }
}
