/*
 * Stand-in for Minecraft's Projectile (plain stand-in of the host, see README): an entity shot or thrown by an owner
 * (null: none), kept by reference.
 */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(final EntityType<? extends Projectile> type, final Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(final Entity owner) {
        this.owner = owner;
    }
}
