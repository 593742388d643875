/*
 * Stand-in for Fabric API's KeyMappingHelper (plain stand-in of the host, see README): keeps the key mappings mods
 * register, as the options screen would list them.
 */
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(final KeyMapping mapping) {
        for (final KeyMapping registered : REGISTERED) {
            if (registered.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
            }
        }
        REGISTERED.add(mapping);
        return mapping;
    }

    /// The mappings registered so far, in order.
    public static List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }
}
