/*
 * Stand-in for Fabric Loader's FabricLoader (plain stand-in of the mod loader, see README): the mods the launcher
 * started.
 */
package net.fabricmc.loader.api;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = new CopyOnWriteArraySet<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(final String id) {
        return mods.contains(id);
    }

    public void addMod(final String id) {
        mods.add(id);
    }
}
