/*
 * Turns a block position and Minecraft offset type into a random Bedrock offset, with an extra
 * horizontal shift for bamboo.
 */
package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.CustomBlockOffset;

/// Computes Bedrock-style random block offsets for Minecraft's horizontal or horizontal-plus-vertical offset types.
public final class BedrockBlockOffsets {
    /**
     * x and z are drawn between -0.25 and 0.25; the horizontal shape leaves y at
     * `CustomBlockOffset.ZERO`.
     */
    private static final CustomBlockOffset.Axis XZ = new CustomBlockOffset.Axis(-0.25F, 0.25F, 16);
    private static final CustomBlockOffset HORIZONTAL = new CustomBlockOffset(
            XZ,
            CustomBlockOffset.ZERO,
            XZ
    );
    /**
     * The vertical shape adds a y range from -0.2 to 0, so it can only lower the block.
     */
    private static final CustomBlockOffset VERTICAL = new CustomBlockOffset(
            XZ,
            new CustomBlockOffset.Axis(-0.2F, 0, 16),
            XZ
    );

    private BedrockBlockOffsets() {
    }

    public static Vec3 offset(
            final BlockPos position,
            final BlockBehaviour.OffsetType type,
            final boolean bamboo,
            final boolean thick
    ) {
        if (type == BlockBehaviour.OffsetType.NONE) {
            return Vec3.ZERO;
        }
        // XYZ uses the vertical shape; any other type except NONE uses the horizontal one, sampled
        // from the block's own coordinates.
        final CustomBlockOffset.Offset sample = (type == BlockBehaviour.OffsetType.XYZ ? VERTICAL : HORIZONTAL).at(
                position.getX(),
                position.getY(),
                position.getZ()
        );
        // Bamboo gets an extra horizontal shift that depends on whether the stem is thick.
        final double origin = bamboo ? (thick ? 1.5 : 1.0) / 16.0 : 0.0;
        // Thick bamboo adds 1.5 / 16 = 0.09375 to x and z, thin bamboo adds 1 / 16 = 0.0625, and y
        // is never shifted.
        return new Vec3(sample.x() + origin, sample.y(), sample.z() + origin);
    }
}
