/*
 * Clears the stored Bedrock projectile owners when the client switches to a different level, so
 * owners from the previous world are not carried over.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.entities;

import com.viaversion.viafabricplus.bedrock.render.BedrockProjectileOwners;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinMinecraftProjectileOwners {
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void discardPreviousWorldOwners(final ClientLevel level, final CallbackInfo ci) {
        // This runs at the head of setLevel, so the field still holds the old level; setting the
        // same level again keeps the owners.
        if (((Minecraft) (Object) this).level != level) {
            BedrockProjectileOwners.clear();
        }
    }
}
