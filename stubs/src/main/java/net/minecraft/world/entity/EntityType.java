/*
 * Stand-in for Minecraft's EntityType (plain stand-in of the host, see README): a kind of entity and its size.
 */
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F));
    public static final EntityType<FishingHook> FISHING_BOBBER = new EntityType<>(EntityDimensions.scalable(0.25F, 0.25F));
    private final EntityDimensions dimensions;

    public EntityType(final EntityDimensions dimensions) {
        this.dimensions = dimensions;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }
}
