/*
 * Replaces the outline, collision and visual shapes of cross-collision blocks whenever
 * BedrockFenceShapes.current returns geometry for the state, and otherwise lets vanilla compute
 * them. Each hook runs at HEAD and sets the return value, which cancels the vanilla method, so
 * vanilla shape code does not run for such states. Each call does its own geometry lookup and
 * builds the shape from that geometry and the block position.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockFenceShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.model.BedrockFenceGeometry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Bedrock fences collide, outline and stop the camera with Bedrock's boxes.
@Mixin(CrossCollisionBlock.class)
public abstract class MixinBedrockFenceShapes {

    /**
     * getShape supplies the selection outline. A null geometry leaves cir untouched, so the
     * vanilla shape is returned.
     */
    @Inject(method = "getShape", at = @At("HEAD"), cancellable = true)
    private void bedrockOutline(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context,
                                final CallbackInfoReturnable<VoxelShape> cir) {
        final BedrockFenceGeometry geometry = BedrockFenceShapes.current(state);
        if (geometry != null) cir.setReturnValue(BedrockFenceShapes.outline(geometry, pos));
    }

    /**
     * The level and collision context are ignored, so every entity that asks gets the same Bedrock
     * collision box.
     */
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void bedrockCollision(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context,
                                  final CallbackInfoReturnable<VoxelShape> cir) {
        final BedrockFenceGeometry geometry = BedrockFenceShapes.current(state);
        if (geometry != null) cir.setReturnValue(BedrockFenceShapes.collision(geometry, pos));
    }

    /**
     * The visual shape uses its own Bedrock box, built separately from the outline and collision
     * boxes.
     */
    @Inject(method = "getVisualShape", at = @At("HEAD"), cancellable = true)
    private void bedrockCamera(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context,
                               final CallbackInfoReturnable<VoxelShape> cir) {
        final BedrockFenceGeometry geometry = BedrockFenceShapes.current(state);
        if (geometry != null) cir.setReturnValue(BedrockFenceShapes.camera(geometry, pos));
    }
}
