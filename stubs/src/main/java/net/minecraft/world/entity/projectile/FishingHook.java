/*
 * Stand-in for Minecraft's FishingHook (plain stand-in of the host, see README): a fishing bobber.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {

    public FishingHook(final Level level) {
        super(EntityType.FISHING_BOBBER, level);
    }
}
