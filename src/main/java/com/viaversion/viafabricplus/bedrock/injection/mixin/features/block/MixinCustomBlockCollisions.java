/*
 * Adjusts the boundary type that block collision iteration reads from its cursor, so cells on the
 * edge of the scanned box that hold a custom block with an oversized collision shape are handled
 * like interior cells. Only nonzero types are examined, and only while any extended collision is
 * registered.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Cursor3D;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockCollisions.class)
public abstract class MixinCustomBlockCollisions {
    @Shadow
    @Final
    private Cursor3D cursor;

    @Shadow
    @Final
    private BlockPos.MutableBlockPos pos;

    /**
     * Shadow of the target's chunk lookup; the body never runs because Mixin binds calls to the
     * real method.
     */
    @Shadow
    private BlockGetter getChunk(final int x, final int z) {
        throw new AssertionError();
    }

    @ModifyExpressionValue(
        method = "computeNext",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Cursor3D;getNextType()I")
    )
    private int customCollisionBoundary(final int original) {
        // Zero already means interior, and with no extended collision registered the lookup below
        // cannot change the answer.
        if (original == 0 || !BedrockCustomBlocks.hasExtendedCollision()) return original;

        final BlockGetter chunk = this.getChunk(this.cursor.nextX(), this.cursor.nextZ());
        if (chunk == null) return original;

        // Boundary cells holding an oversized custom collision are treated as interior so they are not skipped
        this.pos.set(this.cursor.nextX(), this.cursor.nextY(), this.cursor.nextZ());
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current(chunk.getBlockState(this.pos));
        return visual != null && visual.largeCollision() ? 0 : original;
    }
}
