/*
 * Stand-in for Minecraft's BlockColors (plain stand-in of the host, see README): the tint sources of each block, by
 * tint index (a block registered with none has none).
 */
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(final List<BlockTintSource> tints, final Block... blocks) {
        for (final Block block : blocks) {
            sources.put(block, List.copyOf(tints));
        }
    }

    public List<BlockTintSource> getTintSources(final BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }
}
