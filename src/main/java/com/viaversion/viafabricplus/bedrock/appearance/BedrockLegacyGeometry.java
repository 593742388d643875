/*
 * Converts a Bedrock geometry document in the older format, where each model is a "geometry.name"
 * or "geometry.name:parent" key, into a self-contained model with a description block. read()
 * collects the local definitions, then resolveLegacy() recursively merges each parent's texture
 * size, bones, cubes and polygon meshes into the child. Parents missing from the document are
 * looked up through the ModelSource, in either the older layout or the "minecraft:geometry" array
 * layout. Bone, cube, vertex and inheritance-depth limits raise IOException, and so do malformed
 * names.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/// Normalizes historical Bedrock geometry syntax into the representation consumed by the client model loader.
final class BedrockLegacyGeometry {
    private BedrockLegacyGeometry() {
    }

    static JsonObject read(JsonObject document, String identifier, BedrockClassicModel.ModelSource source) throws IOException {
        final Map<String, Definition> definitions = legacyDefinitions(document);
        // Returns null only when neither the document nor the source knows the identifier; every
        // other failure throws.
        if (!definitions.containsKey(identifier) && source.find(identifier) == null) return null;
        final JsonObject result = resolveLegacy(definitions, identifier, new HashSet<>(), source);
        final JsonObject description = new JsonObject();
        description.addProperty("identifier", identifier);
        // resolveLegacy always fills both texture dimensions, so these removals never yield null.
        description.add("texture_width", result.remove("texturewidth"));
        description.add("texture_height", result.remove("textureheight"));
        for (final String bounds : new String[]{"visible_bounds_width", "visible_bounds_height", "visible_bounds_offset"})
            if (result.has(bounds)) description.add(bounds, result.remove(bounds));
        result.add("description", description);
        normalizeLegacyBones(result.getAsJsonArray("bones"));
        return result;
    }

    /**
     * Keys not starting with "geometry." are ignored. Splitting with limit -1 keeps a trailing
     * empty segment, so "geometry.a:" still counts as a two-part name and its empty parent is
     * checked against the pattern.
     */
    private static Map<String, Definition> legacyDefinitions(JsonObject document) throws IOException {
        final Map<String, Definition> definitions = new LinkedHashMap<>();
        for (final var entry : document.entrySet()) {
            if (!entry.getKey().startsWith("geometry.")) continue;
            final String[] names = entry.getKey().split(":", -1);
            if (names.length > 2 || names.length == 2 && !BedrockClassicModel.IDENTIFIER.matcher(names[1]).matches())
                throw new IOException("The classic skin geometry has an invalid parent name");
            if (!BedrockClassicModel.IDENTIFIER.matcher(names[0]).matches() || definitions.putIfAbsent(names[0], new Definition(entry.getValue().getAsJsonObject(), names.length == 2 ? names[1] : "")) != null)
                throw new IOException("The skin geometry name is ambiguous");
        }
        // Inheritance is rejected from format 1.12 on. "1.12.0" and "2" fail, while "1.10.0", "1"
        // and a missing version pass.
        if (definitions.values().stream().anyMatch(definition -> !definition.parent().isEmpty()) && document.has("format_version")) {
            final String[] version = document.get("format_version").getAsString().split("\\.");
            if (Integer.parseInt(version[0]) > 1 || Integer.parseInt(version[0]) == 1 && version.length > 1 && Integer.parseInt(version[1]) >= 12)
                throw new IOException("Geometry inheritance requires a format version before 1.12");
        }
        return definitions;
    }

    /**
     * The active set holds the identifiers on the current chain, for cycle detection. Definitions
     * found through the source are added to the shared map, so later lookups in the same read
     * reuse them.
     */
    private static JsonObject resolveLegacy(Map<String, Definition> definitions, String identifier, Set<String> active, BedrockClassicModel.ModelSource source) throws IOException {
        Definition definition = definitions.get(identifier);
        if (definition == null) {
            final JsonObject sourceDocument = source.find(identifier);
            if (sourceDocument != null) {
                // A modern entry is reshaped into the older layout: the description is dropped,
                // texture_width becomes texturewidth, and the visible_bounds fields move to the
                // top level. Two entries with the same identifier are an error.
                if (sourceDocument.has("minecraft:geometry")) {
                    for (final var value : sourceDocument.getAsJsonArray("minecraft:geometry")) {
                        final JsonObject modern = value.getAsJsonObject();
                        final JsonObject modernDescription = modern.getAsJsonObject("description");
                        if (!identifier.equals(modernDescription.get("identifier").getAsString())) continue;
                        if (definition != null) throw new IOException("The skin geometry name is ambiguous");
                        final JsonObject legacy = modern.deepCopy();
                        legacy.remove("description");
                        for (final String dimension : new String[]{"width", "height"})
                            if (modernDescription.has("texture_" + dimension))
                                legacy.add("texture" + dimension, modernDescription.get("texture_" + dimension).deepCopy());
                        for (final var bounds : modernDescription.entrySet())
                            if (bounds.getKey().startsWith("visible_bounds_")) legacy.add(bounds.getKey(), bounds.getValue().deepCopy());
                        definition = new Definition(legacy, "");
                    }
                } else {
                    final var sourceDefinitions = legacyDefinitions(sourceDocument);
                    // putIfAbsent keeps the document's own definitions ahead of same-named ones
                    // from the source.
                    sourceDefinitions.forEach(definitions::putIfAbsent);
                    definition = definitions.get(identifier);
                }
                if (definition != null) definitions.put(identifier, definition);
            }
        }
        if (definition == null) throw new IOException("The pack is missing a skin geometry parent");
        // Refuses chains deeper than 32 and any identifier already on the chain, which catches
        // cycles such as a to b to a.
        if (active.size() >= 32 || !active.add(identifier))
            throw new IOException("The skin geometry has an invalid inheritance chain");
        // The parent is resolved first so that its merged texture size and bones can serve as
        // defaults.
        final JsonObject parent = definition.parent().isEmpty() ? null : resolveLegacy(definitions, definition.parent(), active, source);
        final JsonObject result = definition.model().deepCopy();
        for (final String dimension : new String[]{"texturewidth", "textureheight"})
            if (!result.has(dimension)) result.addProperty(dimension, parent == null ? 64 : parent.get(dimension).getAsInt());
        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        // Parent bones seed the map in their own order. A child bone with the same name replaces
        // the value but keeps the parent's position, because LinkedHashMap preserves insertion
        // order on re-put.
        if (parent != null)
            for (final var value : parent.getAsJsonArray("bones")) {
                final JsonObject bone = value.getAsJsonObject();
                bones.put(bone.get("name").getAsString(), bone.deepCopy());
            }
        final Set<String> names = new HashSet<>();
        if (result.has("bones"))
            for (final var value : result.getAsJsonArray("bones")) {
                final JsonObject bone = value.getAsJsonObject();
                // Bone names and parent references are lowercased, so lookups of overriding bones
                // ignore case; parent bones were already lowercased when they were resolved.
                final String name = Ascii.toLowerCase(bone.get("name").getAsString());
                bone.addProperty("name", name);
                if (bone.has("parent") && !bone.get("parent").isJsonNull())
                    bone.addProperty("parent", Ascii.toLowerCase(bone.get("parent").getAsString()));
                if (name.isBlank() || !names.add(name)) throw new IOException("The skin geometry has a duplicate or empty bone name");
                applyCubeDefaults(bone);
                // Meshes are normalized with this model's own texture size before any merge, so
                // both sides of a merge already hold normalized UVs and checked indices.
                if (bone.has("poly_mesh")) normalizeMesh(bone.getAsJsonObject("poly_mesh"), result.get("texturewidth").getAsInt(), result.get("textureheight").getAsInt());
                final JsonObject inheritedBone = bones.put(name, bone);
                // Unless the child sets reset, it inherits the parent's cubes, followed by its
                // own. A non-zero bone inflate overrides the inflate of every inherited cube. The
                // combined list is capped at 2048.
                if (inheritedBone != null && inheritedBone.has("cubes") && (!bone.has("reset") || !bone.get("reset").getAsBoolean())) {
                    final JsonArray cubes = inheritedBone.getAsJsonArray("cubes").deepCopy();
                    if (bone.has("inflate") && bone.get("inflate").getAsFloat() != 0F)
                        for (final var cube : cubes) cube.getAsJsonObject().add("inflate", bone.get("inflate").deepCopy());
                    if (bone.has("cubes")) cubes.addAll(bone.getAsJsonArray("cubes"));
                    if (cubes.size() > 2048) throw new IOException("The skin geometry has too many cubes");
                    bone.add("cubes", cubes);
                }
                // reset only affects cubes: polygon meshes are merged or inherited in either case.
                if (inheritedBone != null && inheritedBone.has("poly_mesh")) {
                    if (bone.has("poly_mesh"))
                        bone.add("poly_mesh", mergeMeshes(inheritedBone.getAsJsonObject("poly_mesh"), bone.getAsJsonObject("poly_mesh")));
                    else bone.add("poly_mesh", inheritedBone.get("poly_mesh").deepCopy());
                }
            }
        if (bones.size() > 256) throw new IOException("The skin geometry has too many bones");
        final JsonArray mergedBones = new JsonArray();
        bones.values().forEach(mergedBones::add);
        result.add("bones", mergedBones);
        // Removing the identifier once it is resolved lets later, separate chains pass through it
        // again.
        active.remove(identifier);
        return result;
    }

    /**
     * A bone marked neverRender keeps its place in the list but loses its cubes and mesh.
     */
    private static void normalizeLegacyBones(JsonArray bones) {
        for (final var value : bones) {
            final JsonObject bone = value.getAsJsonObject();
            if (!bone.has("neverRender") || !bone.get("neverRender").getAsBoolean()) continue;
            bone.add("cubes", new JsonArray());
            bone.remove("poly_mesh");
        }
    }

    /**
     * A cube's own mirror or inflate wins; the bone's value only fills a gap.
     */
    private static void applyCubeDefaults(JsonObject bone) {
        if (!bone.has("cubes")) return;
        for (final var value : bone.getAsJsonArray("cubes")) {
            final JsonObject cube = value.getAsJsonObject();
            for (final String property : new String[]{"mirror", "inflate"})
                if (!cube.has(property) && bone.has(property)) cube.add(property, bone.get(property).deepCopy());
        }
    }

    /**
     * Requires positions, normals and uvs arrays of at most 65536 entries each. Pixel UVs are
     * divided by the texture size, so u 32 on a 64-wide texture becomes 0.5.
     */
    private static void normalizeMesh(JsonObject mesh, int textureWidth, int textureHeight) throws IOException {
        for (final String key : new String[]{"positions", "normals", "uvs"})
            if (!mesh.has(key) || !mesh.get(key).isJsonArray() || mesh.getAsJsonArray(key).size() > 65536)
                throw new IOException("The skin polygon mesh has invalid vertices");
        if (!mesh.has("normalized_uvs") || !mesh.get("normalized_uvs").getAsBoolean()) {
            for (final var value : mesh.getAsJsonArray("uvs")) {
                final JsonArray uv = value.getAsJsonArray();
                if (uv.size() != 2) throw new IOException("The skin polygon mesh has invalid UVs");
                uv.set(0, new JsonPrimitive(uv.get(0).getAsDouble() / textureWidth));
                uv.set(1, new JsonPrimitive(uv.get(1).getAsDouble() / textureHeight));
            }
            // Setting the flag stops a second pass from dividing the UVs again.
            mesh.addProperty("normalized_uvs", true);
        }
        // A named list format is expanded into explicit polygons that use one index for position,
        // normal and UV. For example, eight positions in quad_list become [[0,0,0]..[3,3,3]] and
        // [[4,4,4]..[7,7,7]].
        if (mesh.get("polys").isJsonPrimitive()) {
            final int stride = switch (mesh.get("polys").getAsString()) {
                case "quad_list" -> 4;
                case "tri_list" -> 3;
                default -> throw new IOException("The skin polygon mesh has an invalid polygon format");
            };
            final int vertices = mesh.getAsJsonArray("positions").size();
            if (vertices % stride != 0) throw new IOException("The skin polygon mesh has an incomplete polygon");
            final JsonArray polygons = new JsonArray();
            for (int i = 0; i < vertices; i += stride) {
                final JsonArray polygon = new JsonArray();
                for (int vertex = i; vertex < i + stride; vertex++) {
                    final JsonArray indices = new JsonArray();
                    indices.add(vertex);
                    indices.add(vertex);
                    indices.add(vertex);
                    polygon.add(indices);
                }
                polygons.add(polygon);
            }
            mesh.add("polys", polygons);
        }
        // Every polygon must have 3 or 4 vertices, and each vertex index must lie within the array
        // it refers to.
        for (final var polygonElement : mesh.getAsJsonArray("polys")) {
            final JsonArray polygon = polygonElement.getAsJsonArray();
            if (polygon.size() != 3 && polygon.size() != 4) throw new IOException("The skin polygon mesh has an invalid polygon");
            for (final var vertexElement : polygon) {
                final JsonArray vertex = vertexElement.getAsJsonArray();
                if (vertex.size() != 3) throw new IOException("The skin polygon mesh has invalid indices");
                final String[] keys = {"positions", "normals", "uvs"};
                for (int component = 0; component < 3; component++) {
                    final int index = vertex.get(component).getAsInt();
                    if (index < 0 || index >= mesh.getAsJsonArray(keys[component]).size())
                        throw new IOException("The skin polygon mesh has an invalid vertex index");
                }
            }
        }
    }

    /**
     * Appends the child's arrays after a copy of the parent's and shifts the child's indices by
     * the parent's old sizes. If the parent had 4 positions, a child position index 0 becomes 4.
     */
    private static JsonObject mergeMeshes(JsonObject parent, JsonObject child) throws IOException {
        final JsonObject result = parent.deepCopy();
        final int positionOffset = result.getAsJsonArray("positions").size();
        final int normalOffset = result.getAsJsonArray("normals").size();
        final int uvOffset = result.getAsJsonArray("uvs").size();
        for (final String key : new String[]{"positions", "normals", "uvs"}) {
            result.getAsJsonArray(key).addAll(child.getAsJsonArray(key).deepCopy());
            if (result.getAsJsonArray(key).size() > 65536)
                throw new IOException("The assembled skin polygon mesh has too many vertices");
        }
        for (final var polygonElement : child.getAsJsonArray("polys")) {
            final JsonArray polygon = new JsonArray();
            for (final var vertexElement : polygonElement.getAsJsonArray()) {
                final JsonArray vertex = vertexElement.getAsJsonArray();
                if (vertex.size() != 3) throw new IOException("The inherited polygon mesh has invalid indices");
                final JsonArray remapped = new JsonArray();
                remapped.add(vertex.get(0).getAsInt() + positionOffset);
                remapped.add(vertex.get(1).getAsInt() + normalOffset);
                remapped.add(vertex.get(2).getAsInt() + uvOffset);
                polygon.add(remapped);
            }
            result.getAsJsonArray("polys").add(polygon);
        }
        return result;
    }

    /**
     * The model JSON as written, with an empty parent string meaning no parent.
     */
    private record Definition(JsonObject model, String parent) {
    }
}
