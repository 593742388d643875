/*
 * Builds an asynchronous, cached resource pack set for one Bedrock client entity identifier, tied
 * to the ResourcePackStorage most recently passed to get. get starts a merge once
 * BedrockActorDependencies resolves for that storage and returns null until the merge finishes, or
 * if it failed or found no entity. merge cuts each dependency layer down to the entity's own
 * definition file, shared manifest, material, animation and controller files and its textures. It
 * then appends a synthetic layer holding the entity definition and all its geometry flattened into
 * a single 1.12.0 model. Definition keeps the library so animations can be read from it later.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

public final class BedrockEntityResources {
    /**
     * The storage the cached futures were built for. It is compared by identity, so an equal but
     * different instance still invalidates the cache.
     */
    private static ResourcePackStorage source;
    /**
     * One future per entity identifier, guarded by the class lock that get and clear hold. Futures
     * that complete exceptionally stay in the map, so a failed identifier keeps answering null
     * until the storage changes or clear runs.
     */
    private static final Map<String, CompletableFuture<Definition>> ACTORS = new HashMap<>();

    private BedrockEntityResources() {
    }

    /** Returns null while the required native resources are still being installed. */
    public static synchronized Definition get(final ResourcePackStorage accepted, final String identifier) {
        if (accepted == null) return null;
        if (source != accepted) {
            // cancel(false) only marks each pending future cancelled and does not interrupt a
            // merge that is already running.
            ACTORS.values().forEach(pending -> pending.cancel(false));
            ACTORS.clear();
            source = accepted;
        }

        // computeIfAbsent makes each identifier merge at most once per storage. thenApplyAsync
        // with no executor runs the merge on the common fork-join pool, and the checked
        // IOException is wrapped because the lambda cannot throw it.
        final CompletableFuture<Definition> result = ACTORS.computeIfAbsent(identifier, key ->
            BedrockActorDependencies.get(accepted).thenApplyAsync(dependencies -> {
                try {
                    return merge(dependencies, identifier);
                } catch (final IOException exception) {
                    throw new CompletionException(exception);
                }
            })
        );
        // isCompletedExceptionally is also true for cancelled futures, so failures and
        // cancellations both yield null instead of throwing. getNow(null) yields null while the
        // merge is still running.
        return result.isCompletedExceptionally() ? null : result.getNow(null);
    }

    /** Synchronous merge of the built-in library with the accepted layers. */
    static Definition merge(final BedrockResourceLibrary builtin, final List<NativeActorLibrary.Layer> accepted,
                            final String identifier) throws IOException {
        // Runs the same filtering synchronously on the caller's thread, after combining the
        // built-in library with the accepted layers.
        return merge(BedrockActorDependencies.merge(builtin, accepted), identifier);
    }

    private static Definition merge(final BedrockActorDependencies.Resolved dependencies, final String identifier)
        throws IOException {

        final BedrockResourceLibrary library = dependencies.library();
        final JsonObject entity = library.entity(identifier);
        // An identifier that the library does not know gives a null Definition, which get passes
        // straight through.
        if (entity == null) return null;
        final JsonObject description = entity.getAsJsonObject("description");
        // Texture values are paths without an extension and are matched by prefix below. For
        // example, "textures/entity/pig/pig" keeps "textures/entity/pig/pig.png".
        final Set<String> textures = new HashSet<>();
        if (description.has("textures")) {
            description.getAsJsonObject("textures").entrySet().forEach(textureEntry -> textures.add(textureEntry.getValue().getAsString()));
        }

        final List<NativeActorLibrary.Layer> layers = dependencies.layers();

        final List<NativeActorLibrary.Layer> selected = new ArrayList<>();
        for (final NativeActorLibrary.Layer layer : layers) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final Map.Entry<String, byte[]> entry : layer.resources().entrySet()) {
                final String path = entry.getKey();
                // Entity definition files are parsed and kept only when their description
                // identifier equals the requested one, so other actors' definitions are dropped.
                // Files without a minecraft:client_entity object are skipped.
                if (path.startsWith("entity/") && path.endsWith(".json")) {
                    final JsonObject nativeEntity = JsonParser
                        .parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("minecraft:client_entity");
                    if (nativeEntity != null && identifier.equals(nativeEntity.getAsJsonObject("description")
                        .get("identifier").getAsString())) {
                        files.put(path, entry.getValue());
                    }
                }
                // Shared folders are copied whole, whichever actor uses them.
                if (path.equals("manifest.json") || path.startsWith("materials/") || path.startsWith("animations/")
                    || path.startsWith("animation_controllers/") || path.startsWith("render_controllers/")
                    || textures.stream().anyMatch(texture -> path.startsWith(texture + "."))) {
                    files.put(path, entry.getValue());
                }
            }
            // Every input layer gets an output layer, even an empty one, with the same server flag
            // and order.
            selected.add(new NativeActorLibrary.Layer(layer.server(), files));
        }

        final JsonArray geometries = new JsonArray();
        if (description.has("geometry")) {
            // Geometry names that the library cannot resolve are skipped silently.
            for (final Map.Entry<String, JsonElement> entry : description.getAsJsonObject("geometry").entrySet()) {
                final String name = entry.getValue().getAsString();
                final JsonObject document = library.model(name);
                if (document == null) continue;
                if (document.has("minecraft:geometry")) {
                    // A document already in array form contributes every geometry it holds, not
                    // only the named one.
                    document.getAsJsonArray("minecraft:geometry").forEach(geometries::add);
                } else {
                    // Other documents are converted one name at a time, with library::model passed
                    // so the converter can look up further models by name.
                    geometries.add(BedrockLegacyGeometry.read(document, name, library::model));
                }
            }
        }
        final JsonObject model = new JsonObject();
        model.addProperty("format_version", "1.12.0");
        model.add("minecraft:geometry", geometries);
        final JsonObject definition = new JsonObject();
        final JsonObject manifest = new JsonObject();
        definition.addProperty("format_version", "1.10.0");
        // The library's own entity JsonObject instance is embedded here, not a copy.
        definition.add("minecraft:client_entity", entity);
        manifest.addProperty("format_version", 2);
        final JsonObject header = new JsonObject();
        header.addProperty("name", "Resolved native actor");
        // A name-based UUID from the identifier's UTF-8 bytes, so the same identifier always gets
        // the same manifest uuid.
        header.addProperty("uuid", UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)).toString());
        final JsonArray version = new JsonArray();
        version.add(1);
        version.add(0);
        version.add(0);
        header.add("version", version);
        manifest.add("header", header);
        // Appended after all filtered layers, with server set to false and fixed paths for the
        // entity and model files.
        selected.add(new NativeActorLibrary.Layer(false, Map.of(
            "manifest.json", bytes(manifest),
            "entity/resolved.json", bytes(definition),
            "models/entity/resolved.json", bytes(model)
        )));
        return new Definition(ResourcePackStorage.nativeActors(selected), library, identifier);
    }

    /**
     * Holds the derived pack storage along with the library and identifier needed to re-read the
     * entity's animations.
     */
    public static final class Definition {
        private final ResourcePackStorage packs;
        private final BedrockResourceLibrary library;
        private final String identifier;

        private Definition(final ResourcePackStorage packs, final BedrockResourceLibrary library,
                           final String identifier) {
            this.packs = packs;
            this.library = library;
            this.identifier = identifier;
        }

        public ResourcePackStorage packs() {
            return packs;
        }

        public BedrockActorAnimation animation() throws IOException {
            return animation(BedrockClassicOptions.EMPTY);
        }

        public BedrockActorAnimation animation(final BedrockClassicOptions options) throws IOException {
            // Reads from the shared library while holding its monitor, so these reads are
            // serialized with any other code that locks the same library.
            synchronized (library) {
                return BedrockActorAnimation.read(library.entity(identifier).getAsJsonObject("description"),
                    options.animations(), library);
            }
        }
    }

    private static byte[] bytes(final JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Also clears the dependency cache, so the next get resolves dependencies again instead of
     * only re-merging.
     */
    public static synchronized void clear() {
        source = null;
        ACTORS.values().forEach(result -> result.cancel(false));
        ACTORS.clear();
        BedrockActorDependencies.clear();
    }
}
