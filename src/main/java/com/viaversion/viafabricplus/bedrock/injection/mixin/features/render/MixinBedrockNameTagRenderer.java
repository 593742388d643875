/*
 * Adjusts entity name tags for Bedrock in two steps. After extractRenderState it replaces the
 * state's name tag attachment point, and when submitNameDisplay submits the tag it swaps in
 * Bedrock name tag lighting. Both steps first ask BedrockNameTagAnchors whether they are enabled,
 * passing whether the target version is the latest Bedrock protocol. With a direct Bedrock target,
 * the attachment comes from an anchor looked up for the connection by entity id and UUID.
 * Otherwise it is derived from the entity's type, its marker flag and its bounding box height.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class MixinBedrockNameTagRenderer {
    /**
     * Replaces the extracted name tag attachment with Bedrock's anchor.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void extractNativeNameTag(Entity entity, EntityRenderState state, float partialTicks, CallbackInfo ci) {
        // This is true only when the target is exactly the latest Bedrock protocol version.
        boolean directBedrock = ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST);
        if (!BedrockNameTagAnchors.enabled(directBedrock)) {
            return;
        }
        if (directBedrock) {
            BedrockNameTagAnchors.Snapshot anchor = BedrockNameTagAnchors.get(
                    ViaFabricPlus.api().userConnection(),
                    entity.getId(),
                    entity.getUUID()
            );
            // Entities without a known anchor keep Java's attachment. The anchor receives the
            // current attachment so that it can build on it.
            if (anchor != null) {
                state.nameTagAttachment = anchor.attachment(state.nameTagAttachment);
            }
        } else {
            // Interactions, marker armor stands and the bounding box height feed the proxied
            // attachment, which again starts from Java's value.
            state.nameTagAttachment = BedrockNameTagAnchors.proxyAttachment(
                    true,
                    entity instanceof Interaction,
                    entity instanceof ArmorStand armorStand && armorStand.isMarker(),
                    entity.getBbHeight(),
                    state.nameTagAttachment
            );
        }
    }

    /**
     * Applies Bedrock's name tag lighting when Bedrock name tags are enabled.
     */
    @WrapOperation(
            method = "submitNameDisplay(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitNameTag(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/phys/Vec3;ILnet/minecraft/network/chat/Component;ZILnet/minecraft/client/renderer/state/level/CameraRenderState;)V"
            )
    )
    private void submitNativeNameTag(
            SubmitNodeCollector collector,
            PoseStack poseStack,
            @Nullable Vec3 attachment,
            int order,
            Component text,
            boolean seeThrough,
            int packedLight,
            CameraRenderState camera,
            Operation<Void> original
    ) {
        // Only the light argument changes. When enabled, light receives the inverse of seeThrough
        // along with Java's packed light, and every other argument is passed through unchanged.
        boolean bedrock = BedrockNameTagAnchors.enabled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST));
        original.call(
                collector,
                poseStack,
                attachment,
                order,
                text,
                seeThrough,
                bedrock ? BedrockNameTagAnchors.light(!seeThrough, packedLight) : packedLight,
                camera
        );
    }
}
