/*
 * Stand-in for Minecraft's EntitySelector (plain stand-in of the host, see README).
 */
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
    public static final Predicate<Entity> NO_SPECTATORS = entity -> !entity.isSpectator();

    private EntitySelector() {
    }
}
