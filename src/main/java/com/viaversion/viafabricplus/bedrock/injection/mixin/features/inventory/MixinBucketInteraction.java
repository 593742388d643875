/*
 * On a Bedrock connection, using an empty bucket in the main hand is turned into a block use on a
 * fluid source. A ray is cast from the eye along the view direction out to block interaction
 * range, and BedrockBucketInteraction picks the source block. If it finds one, useItemOn is called
 * on that block, SUCCESS is returned, and vanilla useItem is skipped.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.inventory.BedrockBucketInteraction;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MixinBucketInteraction {
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void collectBedrockFluid(
        final Player player,
        final InteractionHand hand,
        final CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Any failed condition leaves vanilla useItem in charge; the instanceof pattern also binds
        // localPlayer, which useItemOn needs below.
        if (!BedrockInputPermissions.isBedrockConnection()
            || hand != InteractionHand.MAIN_HAND
            || !player.getItemInHand(hand).is(Items.BUCKET)
            || !(player instanceof LocalPlayer localPlayer)
            || player.isSpectator()) {
            return;
        }

        final Vec3 eye = player.getEyePosition();
        // The view vector has unit length, so with an interaction range of 4.5 the ray ends 4.5
        // blocks ahead of the eye.
        final Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        final BlockHitResult hit = BedrockBucketInteraction.sourceHit(
            player.level(),
            eye,
            end,
            CollisionContext.of(player)
        );
        // With no source block hit, vanilla useItem runs instead.
        if (hit == null) {
            return;
        }

        ((MultiPlayerGameMode) (Object) this).useItemOn(localPlayer, hand, hit);
        // The result of useItemOn is not used; the hook always reports SUCCESS once a hit was
        // found.
        cir.setReturnValue(InteractionResult.SUCCESS);
    }
}
