/*
 * After vanilla fills the key presses each tick, and only while Bedrock input permissions are
 * active, records the raw keys. It then swaps in the permitted subset and rebuilds the move vector
 * from that subset.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class MixinKeyboardInput extends ClientInput {

    @Inject(method = "tick", at = @At("TAIL"))
    private void applyInputPermissions(final CallbackInfo ci) {
        // With permissions inactive, the vanilla keys and move vector are left exactly as tick
        // produced them.
        if (!BedrockInputPermissions.active()) {
            return;
        }
        // The server sees the raw keys; the player moves only with the keys it permits
        BedrockInputPermissions.capture(this.keyPresses);
        // The filter is told whether the player is riding a vehicle. When there is no player yet,
        // this counts as not riding.
        this.keyPresses = BedrockInputPermissions.filter(this.keyPresses,
                Minecraft.getInstance().player != null && Minecraft.getInstance().player.isPassenger());
        // The vector has to be rebuilt, since vanilla computed it from the unfiltered keys.
        this.moveVector = BedrockInputPermissions.movement(this.keyPresses);
    }
}
