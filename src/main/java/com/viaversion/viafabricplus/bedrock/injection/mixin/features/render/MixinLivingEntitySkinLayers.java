/*
 * Filters and adjusts the render layers of player avatars according to the rendering flags of
 * their Bedrock skin. Each RenderLayer.submit call inside LivingEntityRenderer.submit passes
 * through here. A layer is either skipped entirely or submitted with possibly changed packed
 * light, and non-avatar states always pass through unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntitySkinLayers {

    /**
     * The layer is skipped by returning without calling original; every other path ends in exactly
     * one call to original.
     */
    @WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/EntityRenderState;FF)V"))
    private void bedrockSkinLayer(final RenderLayer<EntityRenderState, ?> layer, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight, final EntityRenderState state, float yRot, float xRot, Operation<Void> original) {
        // Starts from the renderer's packed light; only the held-item branch can replace it.
        int layerPackedLight = packedLight;
        if (state instanceof final AvatarRenderState avatar) {
            // Flags missing from the map fall back to the defaults given in getOrDefault below.
            final Map<String, Boolean> flags = BedrockPlayerSkins.options(avatar.skin).rendering();
            // Attachables default to enabled, so an empty flag map changes nothing.
            final boolean attachables = flags.getOrDefault("enable_attachables", true);
            // Armor and wings are hidden when attachables are off, or when hide_armor is true even
            // with attachables on.
            if ((layer instanceof HumanoidArmorLayer || layer instanceof WingsLayer) && (!attachables || flags.getOrDefault("hide_armor", false))) return;
            // Held items are hidden only when attachables are off. Otherwise they may get
            // full-bright light, while the custom-head layer is hidden only when attachables are
            // off.
            if (layer instanceof ItemInHandLayer) {
                if (!attachables) return;
                if (flags.getOrDefault("held_item_ignores_lighting", false)) {
                    // Full-bright packed light
                    layerPackedLight = 15728880;
                }
            } else if (layer instanceof CustomHeadLayer && !attachables) return;
        }
        // Reached for every layer that was not skipped, carrying either the original light or the
        // full-bright override.
        original.call(layer, poseStack, submitNodeCollector, layerPackedLight, state, yRot, xRot);
    }
}
