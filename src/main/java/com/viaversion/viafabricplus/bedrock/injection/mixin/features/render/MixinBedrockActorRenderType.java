/*
 * Gives each RenderType instance a light color multiplier and a UV transform, set through
 * IBedrockActorRenderType, and applies them when the type writes its dynamic transforms. With both
 * values at their defaults, the wrapped writeTransform call runs as-is. Otherwise a four-argument
 * writeTransform is used instead, taking the model-view matrix, the multiplier in the first three
 * slots of a Vector4f with 1 in the fourth, a zero Vector3f, and the UV-transformed texture
 * matrix. The values live on the render type, so every draw with that type shares them.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderType.class)
public abstract class MixinBedrockActorRenderType implements IBedrockActorRenderType {

    /**
     * A multiplier of 1 together with IDENTITY UV is the case that keeps the original call.
     */
    @Unique private float bedrock$multiplier = 1F;
    @Unique private BedrockActorUvTransform bedrock$uv = BedrockActorUvTransform.IDENTITY;

    @Override
    public void bedrock$uvTransform(final BedrockActorUvTransform transform) {
        this.bedrock$uv = transform;
    }

    @Override
    public void bedrock$lightColorMultiplier(final float multiplier) {
        this.bedrock$multiplier = multiplier;
    }

    @WrapOperation(
            method = "writeDynamicTransforms",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DynamicGpuData;" +
                            "writeTransform(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)" +
                            "Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"
            )
    )
    private GpuBufferSlice actorMultiplier(
            final DynamicGpuData data,
            final Matrix4f modelView,
            final Matrix4f texture,
            final Operation<GpuBufferSlice> original
    ) {
        // Exact float equality, so only exactly 1F takes this path; for example, a multiplier of
        // 0.5 goes below and writes (0.5, 0.5, 0.5, 1).
        if (this.bedrock$multiplier == 1F && this.bedrock$uv.equals(BedrockActorUvTransform.IDENTITY)) {
            // Going through the original Operation keeps other wrappers of this call in effect.
            return original.call(data, modelView, texture);
        }

        // The texture matrix handed to the wrapped call is replaced by the result of applying the
        // UV transform to it.
        return data.writeTransform(
                modelView,
                new Vector4f(this.bedrock$multiplier, this.bedrock$multiplier, this.bedrock$multiplier, 1F),
                new Vector3f(),
                this.bedrock$uv.apply(texture)
        );
    }
}
