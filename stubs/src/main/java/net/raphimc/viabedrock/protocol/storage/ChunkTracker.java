/*
 * Replacement of ViaBedrock's ChunkTracker, written from the mod's calls: per connection, the dimension the player is
 * in (set by the translator when the game starts and on every dimension change).
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Objects;

import net.raphimc.viabedrock.protocol.data.enums.Dimension;

public final class ChunkTracker implements StorableObject {
    private volatile Dimension dimension;

    public ChunkTracker(final Dimension dimension) {
        this.dimension = Objects.requireNonNull(dimension);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(final Dimension dimension) {
        this.dimension = Objects.requireNonNull(dimension);
    }
}
