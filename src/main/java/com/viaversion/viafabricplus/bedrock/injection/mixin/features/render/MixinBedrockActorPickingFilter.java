/*
 * Replaces the entity filter that the crosshair pick passes to the entity hit search. The new
 * filter comes from BedrockActorPicking, built from the vanilla filter and the camera entity the
 * pick was called for.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;

import java.util.function.Predicate;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/// The crosshair picks the server's picking proxies for their actors.
@Mixin(GameRenderer.class)
public abstract class MixinBedrockActorPickingFilter {

    /**
     * getEntityHitResult has a single Predicate parameter, so ModifyArg selects it by type. The
     * camera is pick's own Entity argument, taken through argsOnly.
     */
    @ModifyArg(method = "pick(Lnet/minecraft/world/entity/Entity;DDF)Lnet/minecraft/world/phys/HitResult;", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/projectile/ProjectileUtil;getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/EntityHitResult;"))
    private Predicate<Entity> bedrockPickingProxies(final Predicate<Entity> vanilla, @Local(argsOnly = true) final Entity camera) {
        return BedrockActorPicking.filter(vanilla, camera);
    }
}
