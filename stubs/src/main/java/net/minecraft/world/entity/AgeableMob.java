/*
 * Stand-in for Minecraft's AgeableMob (plain stand-in of the host, see README).
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends LivingEntity {

    protected AgeableMob(final EntityType<? extends AgeableMob> type, final Level level) {
        super(type, level);
    }
}
