/*
 * Stand-in for Minecraft's FishingHook (plain stand-in of the host, see README): a fishing bobber, a projectile owned by
 * the player fishing with it.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {

    public FishingHook(final Level level) {
        super(EntityType.FISHING_BOBBER, level);
    }
}
