/*
 * Stand-in for Minecraft's ReloadableResourceManager (plain stand-in of the host, see README): the resources of one
 * pack type and the listeners told on every reload; a reload loads the packs given (lowest first) and hands them to
 * each listener in the order registered.
 */
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager {
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private ResourceManager resources = new ResourceManager(List.of());

    public ReloadableResourceManager(final PackType type) {
        this.type = type;
    }

    public PackType type() {
        return type;
    }

    public void registerReloadListener(final PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /// Loads the packs and tells every listener; the resources loaded.
    public ResourceManager reload(final List<PackResources> packs) {
        resources = new ResourceManager(packs);
        for (final PreparableReloadListener listener : List.copyOf(listeners)) {
            listener.reload(resources);
        }
        return resources;
    }

    public ResourceManager resources() {
        return resources;
    }
}
