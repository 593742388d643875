/*
 * Stand-in for Minecraft's CollisionContext (plain stand-in of the host, see README).
 */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public record CollisionContext(Entity entity) {

    public static CollisionContext of(final Entity entity) {
        return new CollisionContext(entity);
    }

    public static CollisionContext empty() {
        return new CollisionContext(null);
    }
}
