/*
 * Stand-in for Minecraft's LevelData (plain stand-in of the host, see README): a level's clocks: the game time (ticks
 * played) and the day time (ticks of the day-night cycle).
 */
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    long getDayTime();
}
