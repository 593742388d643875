/*
 * Stand-in for Minecraft's FenceBlock (plain stand-in of the host, see README): a fence: a 4-pixel post and 2-pixel
 * rails up to the block's top, colliding up to one and a half blocks.
 */
package net.minecraft.world.level.block;

/**
 * Unlike Minecraft, data components are not loaded.
 */
public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(final Properties properties) {
        super(4.0F, 2.0F, 16.0F, 16.0F, 24.0F, properties);
    }
}
