/*
 * Changes the potent sulfur block entity's static tick lambda. At its head,
 * BedrockGeyserPhysics.admit for the block position runs through
 * BedrockPhysicalReplay.worldPhysics with the level. The lambda's entity query then excludes the
 * local player on Bedrock connections and keeps the original predicate for everything else.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGeyserPhysics;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.PotentSulfurBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PotentSulfurBlockEntity.class)
public abstract class MixinPotentSulfurBlockEntity {
    @Inject(method = "lambda$static$5", at = @At("HEAD"))
    private static void admitNativeLocalTravel(
        final Level level,
        final BlockPos position,
        final BlockState state,
        final PotentSulfurBlockEntity blockEntity,
        final CallbackInfo ci
    ) {
        // Runs at the start of every lambda call, so admission is handled before the lambda
        // queries entities.
        BedrockPhysicalReplay.worldPhysics(level, () -> BedrockGeyserPhysics.admit(level, position));
    }

    @WrapOperation(
        method = "lambda$static$5",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntitiesOfClass(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;"
        )
    )
    private static <T extends Entity> List<T> excludeNativeLocalTravel(
        final Level level,
        final Class<T> type,
        final AABB box,
        final Predicate<? super T> predicate,
        final Operation<List<T>> original
    ) {
        // The raw cast lets the original typed predicate test a plain Entity. The local player is
        // filtered out only on a Bedrock connection; other entities, and all entities on
        // non-Bedrock sessions, pass the vanilla test alone.
        return original.call(level, type, box, (Predicate<Entity>) entity -> ((Predicate) predicate).test(entity)
            && (!(entity instanceof LocalPlayer) || !BedrockInputPermissions.isBedrockConnection()));
    }
}
