/*
 * Stand-in for Minecraft's LevelAccessor (plain stand-in of the host, see README).
 */
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    long getGameTime();
}
