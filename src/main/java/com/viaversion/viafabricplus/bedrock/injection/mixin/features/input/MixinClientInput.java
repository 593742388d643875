/*
 * Blocks jumping when the current Bedrock input permissions deny the jump control, by cancelling
 * makeJump before vanilla sets the jump input.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.player.ClientInput;
import net.raphimc.viabedrock.api.model.PlayerInputPermissions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientInput.class)
public abstract class MixinClientInput {
    @Inject(method = "makeJump", at = @At("HEAD"), cancellable = true)
    private void applyJumpPermission(final CallbackInfo ci) {
        // When the permission allows jumping, vanilla runs unchanged.
        if (!BedrockInputPermissions.current().allows(PlayerInputPermissions.Control.JUMP)) {
            ci.cancel();
        }
    }
}
