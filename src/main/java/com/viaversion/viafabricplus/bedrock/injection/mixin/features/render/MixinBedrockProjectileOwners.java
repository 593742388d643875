/*
 * Passes entity arrivals and removals in the client level on to BedrockProjectileOwners: one hook
 * runs after an entity is added and one runs before an entity is removed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockProjectileOwners;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Hands the server's projectile owners on as their actors come and go.
@Mixin(ClientLevel.class)
public abstract class MixinBedrockProjectileOwners {

    @Inject(method = "addEntity", at = @At("TAIL"))
    private void actorSpawned(final Entity entity, final CallbackInfo ci) {
        BedrockProjectileOwners.actorSpawned(entity);
    }

    /**
     * This hooks in at the start because removeEntity takes only an id. The entity has to be
     * looked up while the level still holds it, and an id that matches no entity is skipped.
     */
    @Inject(method = "removeEntity", at = @At("HEAD"))
    private void actorRemoved(final int id, final Entity.RemovalReason reason, final CallbackInfo ci) {
        final Entity entity = ((ClientLevel) (Object) this).getEntity(id);
        if (entity != null) BedrockProjectileOwners.actorRemoved(entity);
    }
}
