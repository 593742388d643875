/*
 * Wraps SubmitNodeCollection.submitModel so that one submission becomes one call of the original
 * method for each pass that BedrockShaderEmission.passes returns for the render type. Each pass
 * supplies its own render type. Emissive passes override light, overlay, color and outline, while
 * other passes keep the caller's values.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SubmitNodeCollection.class)
public abstract class MixinBedrockActorSubmission {

    @WrapMethod(method = "submitModel")
    private <S> void retainNativeEmission(
            final Model<? super S> model,
            final S state,
            final PoseStack poses,
            final RenderType type,
            final int light,
            final int overlay,
            final int color,
            final UvMapping uv,
            final int outline,
            final Operation<Void> original
    ) {
        // No passes means the model is not submitted at all; two passes submit it twice with the
        // same model, state, pose stack and UV mapping.
        for (final var pass : BedrockShaderEmission.passes(type)) {
            // An emissive pass also uses no overlay, opaque white 0xFFFFFFFF as color and an
            // outline of 0, ignoring the caller's values.
            original.call(
                    model,
                    state,
                    poses,
                    pass.type(),
                    // emissive passes render at full brightness
                    pass.emission() ? 15728880 : light,
                    pass.emission() ? OverlayTexture.NO_OVERLAY : overlay,
                    pass.emission() ? 0xFFFFFFFF : color,
                    uv,
                    pass.emission() ? 0 : outline
            );
        }
    }
}
