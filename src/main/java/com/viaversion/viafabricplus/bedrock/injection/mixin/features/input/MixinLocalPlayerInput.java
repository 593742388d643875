/*
 * Wraps the first isShiftKeyDown call in LocalPlayer.aiStep, so the sneak state used there follows
 * the Bedrock sneak permission. Otherwise the vanilla result is kept.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.raphimc.viabedrock.api.model.PlayerInputPermissions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayerInput {
    /**
     * Ordinal 0 wraps only the first isShiftKeyDown call in aiStep; later calls there return the
     * vanilla value.
     */
    @WrapOperation(
        method = "aiStep",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;isShiftKeyDown()Z",
            ordinal = 0
        )
    )
    private boolean predictSneakPress(final LocalPlayer player, final Operation<Boolean> original) {
        // The vanilla result is kept when permissions are not active or the input is not keyboard
        // driven. Example: sneak allowed, vanilla says false, shift key held gives true; sneak
        // denied gives false whatever the key state.
        if (!BedrockInputPermissions.active() || !(player.input instanceof KeyboardInput)) {
            return original.call(player);
        }

        // Sneaking follows the server's permission; when allowed, the raw key press counts as well.
        return BedrockInputPermissions.current().allows(PlayerInputPermissions.Control.SNEAK)
            && (original.call(player) || Minecraft.getInstance().options.keyShift.isDown());
    }
}
