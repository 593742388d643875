/*
 * Overrides the shape, light and support answers of block states that BedrockCustomBlocks
 * currently maps to a custom block visual. Every injector runs at the head of its method and looks
 * up the visual for this state. When a visual exists, the injector sets the return value from it,
 * which cancels the vanilla body; a null lookup leaves vanilla behavior untouched. Methods that
 * take a position pass it to the visual, while occlusion and light values depend only on the
 * state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class MixinCustomBlockState {
    /**
     * The model offset for this position comes from the visual instead of the block's own offset
     * rules.
     */
    @Inject(
        method = "getOffset",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customOffset(
        final BlockPos pos,
        final CallbackInfoReturnable<Vec3> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.offset(pos));
    }

    /**
     * Camera-facing visual shape; the collision context is not consulted.
     */
    @Inject(
        method = "getVisualShape",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customCamera(
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.camera(pos));
    }

    /**
     * One handler serves both the context-free outline overload and the interaction shape, because
     * they share the (level, pos) parameter list; both resolve to the selection shape.
     */
    @Inject(
        method = {
            "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getInteractionShape"
        },
        at = @At("HEAD"),
        cancellable = true
    )
    private void customSelection(
        final BlockGetter level,
        final BlockPos pos,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.selection(pos));
    }

    /**
     * This context overload needs its own handler, because Mixin requires the handler's parameters
     * to match the target. The context is ignored, so every caller gets the same selection shape.
     */
    @Inject(
        method = "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customSelectionWithContext(
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.selection(pos));
    }

    /**
     * The context-free collision overload and the support shape both return the collision shape,
     * so anything that reads the support shape sees the collision geometry.
     */
    @Inject(
        method = {
            "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getBlockSupportShape"
        },
        at = @At("HEAD"),
        cancellable = true
    )
    private void customCollision(
        final BlockGetter level,
        final BlockPos pos,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.collision(pos));
    }

    /**
     * Context overload of the collision shape; the context is not used, so the shape is the same
     * for every entity.
     */
    @Inject(
        method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customCollisionWithContext(
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.collision(pos));
    }

    /**
     * Each visual has a single occlusion shape, independent of position.
     */
    @Inject(
        method = "getOcclusionShape",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customOcclusion(final CallbackInfoReturnable<VoxelShape> cir) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.occlusion());
    }

    /**
     * Takes the face of the visual's occlusion shape on the given side, so it stays consistent
     * with the full occlusion shape above.
     */
    @Inject(
        method = "getFaceOcclusionShape",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customFaceOcclusion(
        final Direction direction,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.occlusion().getFaceShape(direction));
    }

    /**
     * Both questions are answered by the definition's occluding flag.
     */
    @Inject(
        method = {
            "canOcclude",
            "isSolidRender"
        },
        at = @At("HEAD"),
        cancellable = true
    )
    private void customOccluding(final CallbackInfoReturnable<Boolean> cir) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.definition().occluding());
    }

    /**
     * True only when the collision shape at this position equals a full unit cube. A shape that is
     * merely close, such as one slightly shorter than a block, gives false.
     */
    @Inject(
        method = "isCollisionShapeFullBlock",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customFullCollision(
        final BlockGetter level,
        final BlockPos pos,
        final CallbackInfoReturnable<Boolean> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(Shapes.equal(visual.collision(pos), Shapes.block()));
    }

    /**
     * Reports the same flag that the collision iterator mixin checks on boundary cells.
     */
    @Inject(
        method = "hasLargeCollisionShape",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customLargeCollision(final CallbackInfoReturnable<Boolean> cir) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.largeCollision());
    }

    @Inject(
        method = "isFaceSturdy(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/SupportType;)Z",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customSupport(
        final BlockGetter level,
        final BlockPos pos,
        final Direction direction,
        final SupportType support,
        final CallbackInfoReturnable<Boolean> cir
    ) {
        // The cast is needed because Mixin merges this class into the state class, so at runtime
        // 'this' is the block state.
        final BlockState state = (BlockState) (Object) this;
        // Unmapped states keep the vanilla result. Mapped states skip the vanilla body and are
        // answered by the support type's own test on this state and position.
        if (BedrockCustomBlocks.current(state) != null) {
            cir.setReturnValue(support.isSupporting(state, level, pos, direction));
        }
    }

    @Inject(
        method = "isSuffocating",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customSuffocation(
        final BlockGetter level,
        final BlockPos pos,
        final CallbackInfoReturnable<Boolean> cir
    ) {
        // Suffocation requires both an occluding definition and a full-cube collision. For
        // example, an occluding block with a half-height collision does not suffocate.
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) {
            cir.setReturnValue(visual.definition().occluding() && Shapes.equal(visual.collision(pos), Shapes.block()));
        }
    }

    @Inject(
        method = "getShadeBrightness",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customShade(
        final BlockGetter level,
        final BlockPos pos,
        final CallbackInfoReturnable<Float> cir
    ) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        // Shade brightness is 0.2 for occluding visuals and 1.0 otherwise, driven by the same flag
        // as canOcclude.
        if (visual != null) cir.setReturnValue(visual.definition().occluding() ? 0.2F : 1.0F);
    }

    /**
     * Emission and dampening are passed straight through from the definition, with no clamping
     * here.
     */
    @Inject(
        method = "getLightEmission",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customEmission(final CallbackInfoReturnable<Integer> cir) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.definition().lightEmission());
    }

    @Inject(
        method = "getLightDampening",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customDampening(final CallbackInfoReturnable<Integer> cir) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (visual != null) cir.setReturnValue(visual.definition().lightDampening());
    }

    @Inject(
        method = "propagatesSkylightDown",
        at = @At("HEAD"),
        cancellable = true
    )
    private void customSkylight(final CallbackInfoReturnable<Boolean> cir) {
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current((BlockState) (Object) this);
        // Skylight passes down only when dampening is zero; a definition with a dampening of 1
        // already blocks it.
        if (visual != null) cir.setReturnValue(visual.definition().lightDampening() == 0);
    }
}
