/*
 * Changes the ender chest's outline and occlusion shapes when the selected target version is
 * exactly the latest Bedrock version. For any other target, both methods fall through to the
 * vanilla code.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.ViaFabricPlus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EnderChestBlock.class)
public abstract class MixinEnderChestBlock {
    /**
     * Centered box 0.95 blocks wide on each horizontal axis (from 0.025 to 0.975) and 0.95 blocks
     * tall from the floor.
     */
    @Unique
    private static final VoxelShape viaFabricPlusBedrock$shape = Shapes.box(0.025, 0, 0.025, 0.975, 0.95, 0.975);
    /**
     * The block's own shape constant, reused below as the occlusion shape.
     */
    @Shadow
    @Final
    private static VoxelShape SHAPE;

    @Inject(
        method = "getShape",
        at = @At("HEAD"),
        cancellable = true
    )
    private void changeOutlineShape(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        // The target version is read on each call and compared by equality, so any Bedrock version
        // other than the latest keeps the vanilla outline.
        if (ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            cir.setReturnValue(viaFabricPlusBedrock$shape);
        }
    }

    @Inject(
        method = "getOcclusionShape",
        at = @At("HEAD"),
        cancellable = true
    )
    private void changeOcclusionShape(
        final BlockState state,
        final CallbackInfoReturnable<VoxelShape> cir
    ) {
        if (ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            // Occlusion is set to the block's own shape constant, not to the smaller box used for
            // the outline.
            cir.setReturnValue(SHAPE);
        }
    }
}
