/*
 * Stand-in for Minecraft's Avatar (plain stand-in of the host, see README): a living entity shaped like a player.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {

    protected Avatar(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }
}
