/*
 * Keeps, per connection, the UUID and bounding-box height of each entity keyed by Java entity ID,
 * and supplies nametag attachment points, light and enable flags for rendering. update creates the
 * store on first use and overwrites by ID. remove deletes only while the UUID still matches, and
 * get returns a snapshot only when both ID and UUID match, so a reused ID never yields another
 * entity's data.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.entity.Entity;

/// Stores Bedrock nametag attachment data by the Java actor ID.
public final class BedrockNameTagAnchors implements StorableObject {
    /**
     * ConcurrentHashMap lets update, remove and get run without external locking.
     */
    private final Map<Integer, Snapshot> actors = new ConcurrentHashMap<>();

    private BedrockNameTagAnchors() {
    }

    public static void update(final UserConnection connection, final Entity entity) {
        BedrockNameTagAnchors store = connection.get(BedrockNameTagAnchors.class);
        // Created lazily on the first update for a connection.
        if (store == null) {
            store = new BedrockNameTagAnchors();
            connection.put(store);
        }
        store.actors.put(entity.javaId(), new Snapshot(entity.javaUuid(), entity.boundingBoxDimensions().height()));
    }

    public static void remove(final UserConnection connection, final Entity entity) {
        final BedrockNameTagAnchors store = connection.get(BedrockNameTagAnchors.class);
        if (store != null) {
            // Returning null from computeIfPresent removes the entry; a newer entity that reused
            // the ID with another UUID is kept.
            store.actors.computeIfPresent(entity.javaId(),
                (ignored, current) -> current.uuid.equals(entity.javaUuid()) ? null : current);
        }
    }

    public static Snapshot get(final UserConnection connection, final int id, final UUID uuid) {
        if (connection == null) {
            return null;
        }
        final BedrockNameTagAnchors store = connection.get(BedrockNameTagAnchors.class);
        final Snapshot snapshot = store == null ? null : store.actors.get(id);
        // A UUID mismatch is treated the same as no entry.
        return snapshot != null && snapshot.uuid.equals(uuid) ? snapshot : null;
    }

    /**
     * Always on for the local player; otherwise only while Bedrock rendering metadata is active.
     */
    public static boolean enabled(final boolean local) {
        return local || BedrockRenderingMetadata.active();
    }

    public static Vec3 proxyAttachment(
        final boolean proxy, final boolean interaction, final boolean marker, final float height, final Vec3 base
    ) {
        // Non-proxy callers keep the base point; markers get a fixed point; interaction entities
        // sit 0.2 above their height, e.g. 1.5 gives 1.7, unless the height is non-finite, below
        // 0.005 or exactly 1.0.
        if (!proxy) {
            return base;
        }
        if (marker) {
            return new Vec3(0d, 0.20500000000000002d, 0d);
        }
        if (interaction && Float.isFinite(height) && !(height < 0.005f)
            && height != 1.0f) {
            return new Vec3(0d, height + 0.2d, 0d);
        }
        return base;
    }

    public static int light(final boolean foreground, final int world) {
        // Foreground passes keep the world light; other passes use one fixed packed light value.
        return foreground ? world : 15728880;
    }

    public record Snapshot(UUID uuid, Optional<Float> height) {
        public Vec3 attachment(final Vec3 base) {
            // With a known height the tag sits 0.2 above it; an empty Optional keeps the caller's
            // base.
            return height.isPresent() ? new Vec3(0d, height.get() + 0.2d, 0d) : base;
        }
    }
}
