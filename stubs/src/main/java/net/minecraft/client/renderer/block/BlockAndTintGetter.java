/*
 * Stand-in for Minecraft's BlockAndTintGetter (plain stand-in of the host, see README): blocks as the block renderer
 * reads them: their light by layer and how each face direction is shaded.
 */
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;

public interface BlockAndTintGetter extends BlockGetter {
    CardinalLighting cardinalLighting();

    /// The light (0-15) of the layer at the position.
    int getBrightness(LightLayer layer, BlockPos pos);
}
