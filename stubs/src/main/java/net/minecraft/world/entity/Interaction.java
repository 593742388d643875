/*
 * Stand-in for Minecraft's Interaction (plain stand-in of the host, see README): an invisible box entity that only
 * takes clicks.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(final EntityType<?> type, final Level level) {
        super(type, level);
    }
}
