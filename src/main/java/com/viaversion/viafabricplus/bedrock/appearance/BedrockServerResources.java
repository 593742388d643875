/*
 * Caches the resource library merged from the server's accepted packs and the builtin assets,
 * keyed by a generation counter. clear() bumps the counter, which invalidates the cache and lets
 * asynchronous callers detect that their results are stale. library() rebuilds only the parts
 * whose inputs changed.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;

final class BedrockServerResources {
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Volatile so that clear() and readers on other threads see the latest cache without locking.
     */
    private static volatile Snapshot snapshot;

    private BedrockServerResources() {
    }

    static long generation() {
        return GENERATION.get();
    }

    /**
     * The generation is bumped before the snapshot is cleared. A library() call already in
     * progress with the old generation then fails its final check and does not store an outdated
     * snapshot.
     */
    static void clear() {
        GENERATION.incrementAndGet();
        snapshot = null;
        BedrockAcceptedResources.clear();
    }

    static BedrockResourceLibrary library() throws IOException {
        return library(Minecraft.getInstance().getResourceManager(), BedrockBuiltinAssets.load());
    }

    /**
     * Synchronized, so concurrent callers build one library at a time. A cache hit requires the
     * same generation, the very same layers list and the same builtin contents object; these are
     * compared by reference, not by equality.
     */
    static synchronized BedrockResourceLibrary library(final ResourceManager resources, final BedrockBuiltinAssets.Contents builtin)
        throws IOException {
        final long generation = GENERATION.get();
        final List<NativeActorLibrary.Layer> layers = BedrockAcceptedResources.layers(resources);
        final Snapshot cached = snapshot;
        if (cached != null && cached.generation == generation && cached.layers == layers && cached.builtin == builtin) {
            return cached.library;
        }
        // When only the builtin contents changed, the extracted pack effects are reused and only
        // the merged library is rebuilt.
        final List<Map<String, byte[]>> packs = cached == null || cached.generation != generation || cached.layers != layers
            ? NativeActorLibrary.effects(layers)
            : cached.packs;
        final BedrockResourceLibrary library = BedrockResourceLibrary.withServerPacks(
            builtin == null ? null : builtin.library(), packs);
        // clear() is not synchronized. If it ran during the build, the result is returned to this
        // caller but not cached.
        if (GENERATION.get() == generation) {
            snapshot = new Snapshot(generation, layers, builtin, packs, library);
        }
        return library;
    }

    private record Snapshot(long generation, List<NativeActorLibrary.Layer> layers,
                            BedrockBuiltinAssets.Contents builtin,
                            List<Map<String, byte[]>> packs, BedrockResourceLibrary library) {
    }
}
