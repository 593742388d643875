/*
 * Stand-in for Minecraft's BossHealthOverlay (plain stand-in of the host, see README): the boss bars shown, by boss
 * event id, each with whether its boss fogs the world.
 */
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    private final Map<UUID, Boolean> worldFog = new LinkedHashMap<>();

    /// Shows (or updates) the boss bar of the event.
    public void update(final UUID event, final boolean createWorldFog) {
        worldFog.put(event, createWorldFog);
    }

    public void remove(final UUID event) {
        worldFog.remove(event);
    }

    public boolean shouldCreateWorldFog() {
        return worldFog.containsValue(true);
    }
}
