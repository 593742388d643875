/*
 * Builds and caches block-local shapes for Bedrock custom blocks, keyed by global block-state id.
 * Both public lookups go through currentSnapshot. It reads the live visual map from the
 * connection's ResourcePackStorage and the property map from BedrockCustomBlockResources. It
 * rebuilds the shared volatile snapshot only when the network connection or either map instance
 * differs from what the snapshot recorded. Each Visual then hands out collision, selection and
 * camera shapes for a given position, recomputing them per position when the definition carries a
 * random offset.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.model.CustomBlockOffset;
import net.raphimc.viabedrock.api.model.CustomBlockProperties;
import net.raphimc.viabedrock.api.model.CustomBlockVisual;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

import org.jetbrains.annotations.Nullable;

public final class BedrockCustomBlocks {
    /**
     * Volatile so that any thread reading it sees a fully built snapshot; it starts with no owner
     * connection and empty maps.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, Map.of(), Map.of(), Map.of(), false);

    private BedrockCustomBlocks() {
    }

    /**
     * Drops all cached visuals, so the next lookup with a live connection rebuilds from the
     * current sources.
     */
    public static void clear() {
        snapshot = new Snapshot(null, Map.of(), Map.of(), Map.of(), false);
    }

    @Nullable
    public static Visual current(final BlockState state) {
        // Yields null when there is no game connection or when the state's id has no custom
        // visual.
        final Snapshot current = currentSnapshot();
        return current == null ? null : current.visuals().get(Block.getId(state));
    }

    public static boolean hasExtendedCollision() {
        final Snapshot current = currentSnapshot();
        // True only with a live connection and at least one visual whose collision can reach
        // outside its own cell.
        return current != null && current.extendedCollision();
    }

    @Nullable
    private static Snapshot currentSnapshot() {
        // Without a client or play connection there is no custom-block data to use.
        if (Minecraft.getInstance() == null || Minecraft.getInstance().getConnection() == null) {
            return null;
        }
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        // A missing Via connection or storage leaves direct as an empty map, which makes
        // createSnapshot fall back to the remote map.
        final ResourcePackStorage storage = connection != null ? connection.get(ResourcePackStorage.class) : null;
        final Map<Integer, CustomBlockVisual> direct = storage != null ? storage.getCustomBlockVisuals() : Map.of();
        final Map<Integer, CustomBlockProperties> remote = BedrockCustomBlockResources.current();
        final Object owner = Minecraft.getInstance().getConnection().getConnection();
        Snapshot current = snapshot;
        // Change detection is by reference identity, not equals, so a new map instance or
        // connection forces a rebuild, while a map changed in place keeps the old snapshot.
        if (current.connection() != owner || current.direct() != direct || current.remote() != remote) {
            current = createSnapshot(owner, direct, remote);
        }
        return current;
    }

    private static synchronized Snapshot createSnapshot(
        final Object connection,
        final Map<Integer, CustomBlockVisual> direct,
        final Map<Integer, CustomBlockProperties> remote
    ) {
        // Re-checked under the lock so threads that raced past the unsynchronized check reuse the
        // snapshot the first one stored instead of rebuilding again.
        final Snapshot current = snapshot;
        if (current.connection() == connection && current.direct() == direct && current.remote() == remote) {
            return current;
        }

        final var visuals = new HashMap<Integer, Visual>();
        // Direct visuals win outright; remote properties are used only when the direct map is
        // empty and the two are never merged.
        if (!direct.isEmpty()) {
            direct.forEach((state, definition) -> visuals.put(state, visual(CustomBlockProperties.of(definition))));
        } else {
            remote.forEach((state, definition) -> visuals.put(state, visual(definition)));
        }
        // The flag is precomputed as true if any visual has largeCollision, so
        // hasExtendedCollision needs no scan.
        final Snapshot updated = new Snapshot(connection, direct, remote, Map.copyOf(visuals), visuals.values().stream().anyMatch(Visual::largeCollision));
        snapshot = updated;
        return updated;
    }

    static Visual visual(final CustomBlockProperties definition) {
        final VoxelShape collision = shape(definition.collisionBoxes());
        final VoxelShape selection = shape(definition.selectionBoxes());
        final boolean fullCollision = Shapes.equal(collision, Shapes.block());
        final CustomBlockOffset offset = definition.randomOffset();
        // Widens the collision bounds by the offset range, flooring minimums and ceiling maximums,
        // and tests against the unit cell. Example: minX 0.2 with offset x min -0.3 gives 0.2 +
        // floor(-0.3) = -0.8 < 0, so it counts as large. Any positive offset maximum such as 0.5
        // adds ceil(0.5) = 1 to maxX, which also makes it large.
        final boolean largeCollision = !collision.isEmpty() && (
            collision.bounds().minX + Math.floor(offset.x().min()) < 0.0
                || collision.bounds().minY + Math.floor(offset.y().min()) < 0.0
                || collision.bounds().minZ + Math.floor(offset.z().min()) < 0.0
                || collision.bounds().maxX + Math.ceil(offset.x().max()) > 1.0
                || collision.bounds().maxY + Math.ceil(offset.y().max()) > 1.0
                || collision.bounds().maxZ + Math.ceil(offset.z().max()) > 1.0
        );
        return new Visual(
            definition,
            collision,
            selection,
            definition.occluding() ? Shapes.block() : Shapes.empty(),
            fullCollision,
            largeCollision
        );
    }

    /**
     * Unions the boxes as given, in block-local coordinates; an empty list yields an empty shape.
     */
    static VoxelShape shape(final List<CustomBlockVisual.Box> boxes) {
        VoxelShape shape = Shapes.empty();
        for (final CustomBlockVisual.Box box : boxes) {
            shape = Shapes.or(shape, Shapes.box(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()));
        }
        return shape.optimize();
    }

    public record Visual(
        CustomBlockProperties definition,
        VoxelShape collision,
        VoxelShape selection,
        VoxelShape occlusion,
        boolean fullCollision,
        boolean largeCollision
    ) {
        public Vec3 offset(final BlockPos pos) {
            final CustomBlockOffset.Offset offset = definition.randomOffset().at(pos.getX(), pos.getY(), pos.getZ());
            return new Vec3(offset.x(), offset.y(), offset.z());
        }

        public VoxelShape collision(final BlockPos pos) {
            // With no random offset, the precomputed shape serves every position; otherwise the
            // boxes are taken at the world position and moved back to block-local space.
            if (definition.randomOffset().equals(CustomBlockOffset.NONE)) {
                return collision;
            }
            return localShape(definition.collisionBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }

        public VoxelShape selection(final BlockPos pos) {
            if (definition.randomOffset().equals(CustomBlockOffset.NONE)) {
                return selection;
            }
            return localShape(definition.selectionBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }

        public VoxelShape camera(final BlockPos pos) {
            final VoxelShape shape = localShape(definition.cameraBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
            // Collapses all camera boxes into one box spanning their bounds, filling any gaps
            // between them; the empty check is needed because an empty shape has no bounds.
            return shape.isEmpty() ? shape : Shapes.create(shape.bounds());
        }

        /**
         * The boxes...At methods give world coordinates, so subtracting the block position makes
         * them local. For example, minX 10.25 at x = 10 becomes 0.25.
         */
        private static VoxelShape localShape(final List<CustomBlockVisual.Box> boxes, final BlockPos pos) {
            VoxelShape shape = Shapes.empty();
            for (final CustomBlockVisual.Box box : boxes) {
                shape = Shapes.or(shape, Shapes.box(
                    box.minX() - pos.getX(),
                    box.minY() - pos.getY(),
                    box.minZ() - pos.getZ(),
                    box.maxX() - pos.getX(),
                    box.maxY() - pos.getY(),
                    box.maxZ() - pos.getZ()
                ));
            }
            return shape.optimize();
        }
    }

    /**
     * The first three components are only the identity keys for change detection; visuals and
     * extendedCollision are derived from them.
     */
    private record Snapshot(
        Object connection,
        Map<Integer, CustomBlockVisual> direct,
        Map<Integer, CustomBlockProperties> remote,
        Map<Integer, Visual> visuals,
        boolean extendedCollision
    ) {
    }
}
