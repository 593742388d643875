/*
 * Stand-in for Minecraft's BlockTags (plain stand-in of the host, see README).
 */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CLIMBABLE = new TagKey<>(Identifier.parse("climbable"));

    private BlockTags() {
    }
}
