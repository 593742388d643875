/*
 * Stand-in for Minecraft's BlockEntity (plain stand-in of the host, see README): the data of the block at a position,
 * loaded from saved values.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    protected final BlockPos worldPosition;

    public BlockEntity(final BlockPos pos) {
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /// Loads the block entity's data, as the client does when the server sends it.
    public final void loadWithComponents(final ValueInput input) {
        // Unlike Minecraft, data components are not loaded.
        loadAdditional(input);
    }

    protected void loadAdditional(final ValueInput input) {
    }
}
