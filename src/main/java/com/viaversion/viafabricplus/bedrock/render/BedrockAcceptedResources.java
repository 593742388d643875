/*
 * Decodes the native actor layers from the server-sourced "viabedrock:actor_library.bin" resource
 * and caches them per ResourceManager instance. The first call for a manager reads the file once
 * and stores either the layers or the failure. Later calls for the same manager return the stored
 * layers or rethrow the stored IOException without reading again. clear() or a call with a
 * different manager starts over.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;

public final class BedrockAcceptedResources {
    private static Snapshot snapshot;

    private BedrockAcceptedResources() {
    }

    public static synchronized List<NativeActorLibrary.Layer> layers(final ResourceManager resources) throws IOException {
        // The manager is compared by identity, so any new ResourceManager instance, such as one
        // built after a reload, triggers a fresh read.
        if (snapshot == null || snapshot.resources != resources) {
            try {
                snapshot = new Snapshot(resources, read(resources), null);
            } catch (final IOException | RuntimeException exception) {
                // The failure is cached with an empty layer list, so a broken file is not decoded
                // again on every frame.
                snapshot = new Snapshot(resources, List.of(), new IOException("Could not read accepted native resources", exception));
            }
        }
        if (snapshot.error != null) throw snapshot.error;
        return snapshot.layers;
    }

    private static List<NativeActorLibrary.Layer> read(final ResourceManager resources) throws IOException {
        final var stack = resources.getResourceStack(Identifier.fromNamespaceAndPath("viabedrock", "actor_library.bin"));
        // The stack is walked from its last entry backwards, so the last server-sourced entry
        // wins. Entries from other pack sources are skipped, and the file is empty-handed only if
        // no server pack supplies it.
        for (int index = stack.size() - 1; index >= 0; index--) {
            final Resource resource = stack.get(index);
            if (resource.source().location().source() != PackSource.SERVER) continue;
            try (final InputStream input = resource.open()) {
                return NativeActorLibrary.decode(input);
            }
        }
        return List.of();
    }

    /**
     * Forces the next layers() call to read again even for the same manager.
     */
    public static synchronized void clear() {
        snapshot = null;
    }

    private record Snapshot(ResourceManager resources, List<NativeActorLibrary.Layer> layers, IOException error) {
    }
}
