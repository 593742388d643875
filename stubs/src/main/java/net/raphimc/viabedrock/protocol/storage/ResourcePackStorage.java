/*
 * Replacement of extended ViaBedrock's ResourcePackStorage, written from the mod's calls: the custom block visuals
 * the server's resource packs defined, kept per connection.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Map;

import net.raphimc.viabedrock.api.model.CustomBlockVisual;

public final class ResourcePackStorage implements StorableObject {
    private final Map<Integer, CustomBlockVisual> customBlockVisuals;

    public ResourcePackStorage(final Map<Integer, CustomBlockVisual> customBlockVisuals) {
        this.customBlockVisuals = Map.copyOf(customBlockVisuals);
    }

    /// The same map instance until the storage is replaced, keyed by Java block state id.
    public Map<Integer, CustomBlockVisual> getCustomBlockVisuals() {
        return customBlockVisuals;
    }
}
