/*
 * Derives, for an accepted ResourcePackStorage, a pack set that holds only equipment attachables
 * and the files they need to render. get starts preparation asynchronously once
 * BedrockActorDependencies resolves, and applies BedrockActorAnimation.prepareEquipment before
 * publishing the result. It returns null while preparation is pending. A failure is thrown once as
 * an IOException, and after that get returns null until the storage changes or clear runs. merge
 * first collects texture and geometry names from every attachable in every layer, then copies
 * shared folders and matching textures and rewrites model files so they hold only the equipped
 * geometry.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

/** Derived packs holding the attachables and their visual dependencies. */
public final class BedrockEquipmentResources {
    private static ResourcePackStorage source;
    private static CompletableFuture<ResourcePackStorage> equipment;
    /**
     * Latches after a failure has been thrown once, so later calls for the same storage return
     * null instead of throwing again.
     */
    private static boolean failed;

    private BedrockEquipmentResources() {}

    /** Returns null while native resources are pending; throws once if their preparation failed. */
    public static synchronized ResourcePackStorage get(final ResourcePackStorage accepted) throws IOException {
        if (accepted == null) return null;
        // Identity comparison: any new storage instance cancels the previous preparation without
        // interrupting it and resets the failure latch.
        if (source != accepted) {
            if (equipment != null) equipment.cancel(false);
            source = accepted;
            failed = false;
            equipment = BedrockActorDependencies.get(accepted).thenApplyAsync(dependencies -> {
                try {
                    final ResourcePackStorage prepared = merge(dependencies);
                    // Runs inside the async stage, so callers never receive a storage that has not
                    // been prepared.
                    BedrockActorAnimation.prepareEquipment(prepared);
                    return prepared;
                } catch (final IOException exception) {
                    throw new CompletionException(exception);
                }
            });
        }
        if (failed) return null;
        try {
            // getNow returns null while preparation is pending and throws CompletionException if
            // it failed; getCause unwraps the IOException thrown inside the stage.
            return equipment.getNow(null);
        } catch (final CompletionException exception) {
            failed = true;
            throw new IOException("Could not prepare native equipment", exception.getCause());
        }
    }

    /** Merges the layers and keeps only equippable definitions plus their visual dependencies. */
    static ResourcePackStorage merge(final BedrockResourceLibrary builtin,
                                     final List<NativeActorLibrary.Layer> accepted) throws IOException {
        return merge(BedrockActorDependencies.merge(builtin, accepted));
    }

    private static ResourcePackStorage merge(final BedrockActorDependencies.Resolved dependencies)
        throws IOException {

        final List<NativeActorLibrary.Layer> layers = dependencies.layers();
        final BedrockResourceLibrary library = dependencies.library();
        // Both sets are filled from all layers before any filtering, so an attachable in one layer
        // can keep textures and models that live in another.
        final Set<String> equippedModels = new HashSet<>();
        final Set<String> equippedTextures = new HashSet<>();
        for (final NativeActorLibrary.Layer layer : layers) {
            for (final Map.Entry<String, byte[]> entry : layer.resources().entrySet()) {
                if (entry.getKey().startsWith("attachables/") && entry.getKey().endsWith(".json")) {
                    final JsonObject attachable = JsonParser
                        .parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("minecraft:attachable");
                    // JSON files under attachables/ that have no minecraft:attachable object are
                    // ignored.
                    if (attachable == null) continue;
                    final JsonObject textures = attachable.getAsJsonObject("description")
                        .getAsJsonObject("textures");
                    if (textures != null) {
                        textures.entrySet().forEach(texture -> equippedTextures.add(texture.getValue().getAsString()));
                    }
                    final JsonObject geometries = attachable.getAsJsonObject("description")
                        .getAsJsonObject("geometry");
                    if (geometries != null) {
                        geometries.entrySet().forEach(entryModel -> equippedModels.add(entryModel.getValue().getAsString()));
                    }
                }
            }
        }

        final List<NativeActorLibrary.Layer> resolved = new ArrayList<>();
        for (final NativeActorLibrary.Layer layer : layers) {
            final LinkedHashMap<String, byte[]> resources = new LinkedHashMap<>();
            layer.resources().forEach((path, bytes) -> {
                // && binds tighter than ||, so the length and set checks apply only to paths under
                // textures/. Removing the last four characters turns "textures/items/foo.png" into
                // "textures/items/foo", which only lines up for three-letter extensions.
                if (path.equals("manifest.json")
                    || path.startsWith("attachables/") || path.startsWith("animations/")
                    || path.startsWith("animation_controllers/") || path.startsWith("render_controllers/")
                    || path.startsWith("materials/")
                    // Textures are matched by their path without the file extension.
                    || path.startsWith("textures/") &&
                    path.length() > 4 && equippedTextures.contains(path.substring(0, path.length() - 4))) {
                    resources.put(path, bytes);
                }
            });
            // Model files are never copied as they are; each one is rebuilt with only the equipped
            // geometry, or dropped.
            for (final Map.Entry<String, byte[]> entry : layer.resources().entrySet()) {
                if (!entry.getKey().startsWith("models/") || !entry.getKey().endsWith(".json")) continue;
                final JsonObject document = JsonParser
                    .parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
                final JsonArray geometries = new JsonArray();
                if (document.has("minecraft:geometry")) {
                    for (final JsonElement definition : document.getAsJsonArray("minecraft:geometry")) {
                        final String identifier = definition.getAsJsonObject().getAsJsonObject("description")
                            .get("identifier").getAsString();
                        if (equippedModels.contains(identifier)) geometries.add(definition.deepCopy());
                    }
                } else {
                    // Legacy keys may carry a parent after a colon. For example,
                    // "geometry.sword:geometry.base" splits to "geometry.sword" for the lookup.
                    // Each match is wrapped in its own document with the original format_version
                    // before conversion.
                    for (final Map.Entry<String, JsonElement> definition : document.entrySet()) {
                        if (!definition.getKey().startsWith("geometry.")
                            || !equippedModels.contains(definition.getKey().split(":", -1)[0])) continue;
                        final JsonObject selected = new JsonObject();
                        if (document.has("format_version")) {
                            selected.add("format_version", document.get("format_version"));
                        }
                        selected.add(definition.getKey(), definition.getValue());
                        geometries.add(BedrockLegacyGeometry.read(selected, definition.getKey().split(":", -1)[0],
                            library::model));
                    }
                }
                // Model files holding no equipped geometry are left out of the layer entirely.
                if (geometries.isEmpty()) continue;
                final JsonObject normalized = new JsonObject();
                normalized.addProperty("format_version", "1.12.0");
                normalized.add("minecraft:geometry", geometries);
                // The rebuilt model keeps its original path and is written in the 1.12.0 array
                // form.
                resources.put(entry.getKey(), normalized.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Layer order and server flags are kept.
            resolved.add(new NativeActorLibrary.Layer(layer.server(), resources));
        }
        return ResourcePackStorage.nativeActors(resolved);
    }

    /** Invalidates derived packs. */
    public static synchronized void clear() {
        // Resets to the initial state, so the next get starts a fresh preparation even for the
        // same storage.
        source = null;
        if (equipment != null) equipment.cancel(false);
        equipment = null;
        failed = false;
    }
}
