/*
 * Lets physics replay substitute recorded collision shapes. collide is wrapped so that
 * PhysicalCollisions decides how the vanilla routine is used. The colliders vanilla collects are
 * swapped for the recorded list when replay is active for the entity and a recorded list exists.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalCollisions;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Entity.class)
public abstract class MixinEntityCollisionReplay {

    @WrapMethod(method = "collide")
    private Vec3 collideWithRecordedShapes(final Vec3 movement, final Operation<Vec3> original) {
        // original::call is passed as the fallback, so PhysicalCollisions chooses when the vanilla
        // collision runs.
        return PhysicalCollisions.collide((Entity) (Object) this, movement, original::call);
    }

    @ModifyReturnValue(method = "collectColliders", at = @At("RETURN"))
    private static List<VoxelShape> useRecordedShapes(final List<VoxelShape> live, final Entity entity, final Level level,
                                                      final List<VoxelShape> entityColliders, final AABB box) {
        // collectColliders is static and its entity can be null. Such calls, and entities with no
        // active replay, keep the live shapes.
        if (entity == null || !PhysicalCollisions.active(entity)) {
            return live;
        }
        final List<VoxelShape> recorded = PhysicalCollisions.collect(level);
        // A null from collect falls back to the live shapes, so this hook never hands vanilla a
        // null list.
        return recorded == null ? live : recorded;
    }
}
