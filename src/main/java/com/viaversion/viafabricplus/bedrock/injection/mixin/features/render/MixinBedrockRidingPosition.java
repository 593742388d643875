/*
 * Lets BedrockRidingAnchors override where a passenger sits on a vehicle, falling back to vanilla
 * when it has no answer.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockRidingAnchors;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinBedrockRidingPosition {

    @Inject(method = "getPassengerRidingPosition", at = @At("HEAD"), cancellable = true)
    private void nativePassengerAnchor(final Entity passenger, final CallbackInfoReturnable<Vec3> cir) {
        final Entity vehicle = (Entity) (Object) this;
        // Passes the current connection, the passenger's id and UUID, and the vehicle's UUID,
        // position and yaw. It also passes the passenger's own vehicle attachment point, which the
        // anchor code can use as an offset.
        final Vec3 position = BedrockRidingAnchors.ridingPosition(
            ViaFabricPlus.api().userConnection(),
            passenger.getId(),
            passenger.getUUID(),
            vehicle.getUUID(),
            vehicle.position(),
            vehicle.getYRot(),
            passenger.getVehicleAttachmentPoint(vehicle)
        );
        // A null result leaves the callback untouched, so the vanilla getPassengerRidingPosition
        // body runs as usual.
        if (position != null) cir.setReturnValue(position);
    }
}
