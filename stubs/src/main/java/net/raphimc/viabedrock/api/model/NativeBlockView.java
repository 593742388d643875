/*
 * Replacement of extended ViaBedrock's NativeBlockView, written from the mod's calls: the client's mirror of the
 * Bedrock block palette of the current world, fed with NativeBlockIdentifiers messages; it answers the Bedrock block
 * at a position (per layer) and the Java liquid state there. Unknown (no reset, other dimension, section not sent,
 * outside the height range) answers null.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeBlockView {
    private NativeBlockIdentifiers.Reset world;
    private final Map<SectionKey, List<int[]>> sections = new HashMap<>();

    /// Applies a message: a reset starts a new world, the others change the current one (same dimension only).
    public synchronized void accept(final NativeBlockIdentifiers message) {
        if (message instanceof final NativeBlockIdentifiers.Reset reset) {
            world = reset;
            sections.clear();
            return;
        }
        if (world == null || message.dimension() != world.dimension()) {
            return;
        }
        switch (message) {
            case NativeBlockIdentifiers.Section section -> {
                final List<int[]> layers = new ArrayList<>();
                for (final int[] layer : section.layers()) {
                    layers.add(layer.clone());
                }
                sections.put(new SectionKey(section.chunkX(), section.sectionY(), section.chunkZ()), layers);
            }
            case NativeBlockIdentifiers.Update update -> {
                final int x = update.position().x();
                final int y = update.position().y();
                final int z = update.position().z();
                final List<int[]> layers = sections.get(key(x, y, z));
                if (layers == null) {
                    return;
                }
                while (layers.size() <= update.layer()) {
                    final int[] empty = new int[NativeBlockIdentifiers.SECTION_VOLUME];
                    Arrays.fill(empty, -1);
                    layers.add(empty);
                }
                layers.get(update.layer())[index(x, y, z)] = update.paletteIndex();
            }
            case NativeBlockIdentifiers.Forget forget -> sections.keySet().removeIf(
                    key -> key.chunkX() == forget.chunkX() && key.chunkZ() == forget.chunkZ());
            case NativeBlockIdentifiers.Reset ignored -> {
            }
        }
    }

    /// Whether a world has been reset into the view.
    public synchronized boolean ready() {
        return world != null;
    }

    public synchronized void clear() {
        world = null;
        sections.clear();
    }

    /// The Bedrock block of a layer at a position, null when unknown or that layer is empty there.
    public synchronized NativeBlockIdentifiers.Name state(final int x, final int y, final int z, final int layer) {
        final NativeBlockIdentifiers.Block block = block(x, y, z, layer);
        return block == null ? null : block.name();
    }

    /// The identifier of the block in the first layer, null when unknown.
    public synchronized String block(final int x, final int y, final int z) {
        final NativeBlockIdentifiers.Name name = state(x, y, z, 0);
        return name == null ? null : name.identifier();
    }

    /// The Java block state id of the liquid at a position (the first layer holding one), -1 when a known position
    /// holds none, null when unknown.
    public synchronized Integer fluidJavaId(final int x, final int y, final int z) {
        final List<int[]> layers = layers(x, y, z);
        if (layers == null) {
            return null;
        }
        for (int layer = 0; layer < layers.size(); layer++) {
            final NativeBlockIdentifiers.Block block = block(x, y, z, layer);
            if (block != null && block.fluidJavaId() >= 0) {
                return block.fluidJavaId();
            }
        }
        return -1;
    }

    private NativeBlockIdentifiers.Block block(final int x, final int y, final int z, final int layer) {
        final List<int[]> layers = layers(x, y, z);
        if (layers == null || layer < 0 || layer >= layers.size()) {
            return null;
        }
        final int paletteIndex = layers.get(layer)[index(x, y, z)];
        final List<NativeBlockIdentifiers.Block> palette = world.palette();
        return paletteIndex < 0 || paletteIndex >= palette.size() ? null : palette.get(paletteIndex);
    }

    private List<int[]> layers(final int x, final int y, final int z) {
        if (world == null || y < world.minY() || (long) y >= (long) world.minY() + world.height()) {
            return null;
        }
        return sections.get(key(x, y, z));
    }

    private static SectionKey key(final int x, final int y, final int z) {
        return new SectionKey(x >> 4, y >> 4, z >> 4);
    }

    private static int index(final int x, final int y, final int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private record SectionKey(int chunkX, int sectionY, int chunkZ) {
    }
}
