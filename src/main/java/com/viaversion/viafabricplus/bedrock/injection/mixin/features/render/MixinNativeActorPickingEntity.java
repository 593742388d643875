/*
 * Lets BedrockActorPicking redirect an entity's bounding box and its picking owner. A non-null
 * answer overrides the vanilla result, and null keeps vanilla behaviour.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinNativeActorPickingEntity {

    @Inject(method = "getBoundingBox", at = @At("HEAD"), cancellable = true)
    private void nativePickingBounds(final CallbackInfoReturnable<AABB> cir) {
        // This overrides getBoundingBox everywhere it is called, not only during picking.
        final AABB bounds = BedrockActorPicking.bounds((Entity) (Object) this);
        if (bounds != null) cir.setReturnValue(bounds);
    }

    @Inject(method = "getRootVehicle", at = @At("HEAD"), cancellable = true)
    private void nativePickingVehicle(final CallbackInfoReturnable<Entity> cir) {
        // With an owner, the root vehicle is resolved from the owner instead of this entity's own
        // riding chain.
        final Entity owner = BedrockActorPicking.owner((Entity) (Object) this);
        if (owner != null) cir.setReturnValue(owner.getRootVehicle());
    }

    @Inject(method = "canBePickedFromInside", at = @At("HEAD"), cancellable = true)
    private void nativePickingInside(final CallbackInfoReturnable<Boolean> cir) {
        final Entity owner = BedrockActorPicking.owner((Entity) (Object) this);
        // With an owner, whether the entity can be picked from inside follows the owner's answer
        // instead of its own.
        if (owner != null) cir.setReturnValue(owner.canBePickedFromInside());
    }
}
