/*
 * Brackets the client's entity ticking for Bedrock physics replay. Before tickEntities runs, the
 * level's replay frame and actor state are prepared. Every root tick and passenger tick is then
 * routed through BedrockPhysicalReplay, with the vanilla tick passed as a callback.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class MixinClientLevelPhysicsReplay {

    @Inject(method = "tickEntities", at = @At("HEAD"))
    private void preparePhysicalFrame(final CallbackInfo ci) {
        final ClientLevel level = (ClientLevel) (Object) this;
        // Replay preparation runs before the actor state hook, and both run before any entity is
        // ticked this frame.
        BedrockPhysicalReplay.preparePhysics(level);
        BedrockActorState.beforePhysics(level);
    }

    @WrapMethod(method = "tickNonPassenger")
    private void recordRootTick(final Entity actor, final Operation<Void> original) {
        // The vanilla tick runs only if rootTick invokes the callback, so the replay code decides
        // whether it runs and how often.
        BedrockPhysicalReplay.rootTick((ClientLevel) (Object) this, actor, () -> original.call(actor));
    }

    @WrapMethod(method = "tickPassenger")
    private void recordPassengerTick(final Entity vehicle, final Entity passenger, final Operation<Void> original) {
        // Passenger ticks are wrapped separately, and both the vehicle and the rider are handed
        // over.
        BedrockPhysicalReplay.passengerTick((ClientLevel) (Object) this, vehicle, passenger, () -> original.call(vehicle, passenger));
    }
}
