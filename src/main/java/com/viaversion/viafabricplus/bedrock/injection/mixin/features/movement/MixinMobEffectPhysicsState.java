/*
 * Exposes MobEffectInstance's private hiddenEffect field as EffectPhysicsState.HiddenEffect, so
 * effect physics state code can read the nested effect instance.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.EffectPhysicsState;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MobEffectInstance.class)
public interface MixinMobEffectPhysicsState extends EffectPhysicsState.HiddenEffect {
    @Override
    @Accessor("hiddenEffect")
    MobEffectInstance hiddenEffect();
}
