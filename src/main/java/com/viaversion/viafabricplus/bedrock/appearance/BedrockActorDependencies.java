/*
 * Caches one background resolution of actor resources for each accepted ResourcePackStorage,
 * joining the builtin library with those accepted packs that are not already builtin. get compares
 * the storage by identity, and on a change it cancels the old future through clear and starts a
 * supplyAsync task; callers passing the same instance share one future. resolve filters the pack
 * stack and turns the remaining packs into native actor layers, and merge puts those layers after
 * the builtin ones and adds their resources as server packs. An IOException from loading reaches
 * callers as a CompletionException in the returned future.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Resolves the builtin-pack and accepted pack-stack boundary once per accepted resource snapshot.
 */
final class BedrockActorDependencies {
    /**
     * Compared with != in get, so a distinct storage instance starts a new resolution even if it
     * holds equal packs.
     */
    private static ResourcePackStorage source;
    private static CompletableFuture<Resolved> dependencies;

    private BedrockActorDependencies() {
    }

    /**
     * Synchronized so the check and the replacement of source and dependencies happen as one step
     * between threads.
     */
    static synchronized CompletableFuture<Resolved> get(final ResourcePackStorage accepted) {
        if (source != accepted) {
            // Cancelling completes the old future as cancelled; its task may still run to the end,
            // but its result is never handed out here again.
            clear();
            source = accepted;
            dependencies = CompletableFuture.supplyAsync(() -> {
                try {
                    return resolve(BedrockBuiltinAssets.load().library(), accepted);
                } catch (final IOException invalid) {
                    // A Supplier cannot throw checked exceptions, so the IOException is wrapped
                    // and completes the future exceptionally.
                    throw new CompletionException(invalid);
                }
            });
        }
        return dependencies;
    }

    static Resolved resolve(final BedrockResourceLibrary builtin, final ResourcePackStorage accepted) throws IOException {
        final List<ResourcePack> builtinPacks = builtin.resourcePacks();
        // Keeps the bottom-to-top order while dropping packs that contains finds in the builtin
        // list, so those packs are not layered twice.
        final List<ResourcePack> acceptedPacks = accepted.getPackStackBottomToTop().stream()
            .filter(pack -> !builtinPacks.contains(pack))
            .toList();
        final List<NativeActorLibrary.Layer> acceptedResources = NativeActorLibrary.resources(acceptedPacks, accepted::isServerPack);
        return merge(builtin, acceptedResources);
    }

    static Resolved merge(final BedrockResourceLibrary builtin, final List<NativeActorLibrary.Layer> accepted) throws IOException {
        // Builtin layers come first and accepted layers follow in stack order.
        final List<NativeActorLibrary.Layer> layers = new ArrayList<>(builtin.actorLayers());
        layers.addAll(accepted);
        final BedrockResourceLibrary library = BedrockResourceLibrary.withServerPacks(
            builtin,
            accepted.stream().map(NativeActorLibrary.Layer::resources).toList()
        );
        // copyOf makes the layer list in the result unmodifiable.
        return new Resolved(library, List.copyOf(layers));
    }

    /**
     * After this, the next get call starts a fresh resolution, even for the storage instance seen
     * last.
     */
    static synchronized void clear() {
        if (dependencies != null) dependencies.cancel(false);
        source = null;
        dependencies = null;
    }

    record Resolved(BedrockResourceLibrary library, List<NativeActorLibrary.Layer> layers) {
    }
}
