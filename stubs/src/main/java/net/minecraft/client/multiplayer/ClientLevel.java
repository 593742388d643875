/*
 * Stand-in for Minecraft's ClientLevel (plain stand-in of the host, see README).
 */
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    public Entity getEntity(final UUID uuid) {
        for (final Entity entity : entities.values()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }
}
