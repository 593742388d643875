/*
 * Decides which persona bones belong to a side using a two-bit mask, where bit 1 is left and bit 2
 * is right. It also lowercases bone names and parents, merges bones of equal name into one map,
 * and rewrites UVs into atlas space. merge looks bones up by name exactly as given, so passing
 * bones through canonical first is what makes names that differ only in case collide. All merging
 * and UV mapping mutates the passed JSON objects in place.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Filters persona surface bones, merges bones of the same name and bakes
 * cube/polygon UV offsets into atlas coordinates.
 */
final class BedrockPersonaGeometry {

    private BedrockPersonaGeometry() {
    }

    /**
     * A bone or cube without "side", or with a value other than left or right, is always included.
     * For example, side "left" with sideMask 2 gives 2 & 1 = 0, so it is excluded.
     */
    static boolean includes(final JsonObject source, final int sideMask) {
        if (!source.has("side")) {
            return true;
        }

        return switch (source.get("side").getAsString()) {
            case "left" -> (sideMask & 1) != 0;
            case "right" -> (sideMask & 2) != 0;
            default -> true;
        };
    }

    /**
     * Walks the bone and its parents; the first name starting with left or
     * right decides whether the bone is included for the given side mask.
     */
    static boolean includes(final JsonObject geometry, final JsonObject bone, final int sideMask) throws IOException {
        // A mask of 3 selects both sides, so every bone passes without building the name map.
        if (sideMask == 3) {
            return true;
        }

        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        for (final JsonElement element : geometry.getAsJsonArray("bones")) {
            final JsonObject candidate = element.getAsJsonObject();
            // Keys are lowercase names, and a later bone with the same name replaces an earlier
            // one.
            bones.put(candidate.get("name").getAsString().toLowerCase(Locale.ROOT), candidate);
        }

        String name = bone.get("name").getAsString().toLowerCase(Locale.ROOT);
        final Set<String> visited = new HashSet<>();
        while (name != null) {
            // Without this set, a parent chain such as a → b → a would loop forever.
            if (!visited.add(name)) {
                throw new IOException("A persona piece has a cyclic bone hierarchy");
            }

            // This is a prefix test on the lowercased name, so "LeftArm" and "leftsleeve" both
            // count as left, and the bone itself is checked before its ancestors.
            if (name.startsWith("left")) {
                return (sideMask & 1) != 0;
            }
            if (name.startsWith("right")) {
                return (sideMask & 2) != 0;
            }

            // A missing parent or a parent name absent from the map ends the walk, and the bone is
            // then included for any mask.
            final JsonObject candidate = bones.get(name);
            name = candidate != null && candidate.has("parent")
                ? candidate.get("parent").getAsString().toLowerCase(Locale.ROOT)
                : null;
        }
        return true;
    }

    static JsonObject canonical(final JsonObject source) {
        // The deep copy leaves the source untouched, and the lowercase name and parent make merge
        // keys and parent comparisons case-insensitive.
        final JsonObject bone = source.deepCopy();
        bone.addProperty("name", bone.get("name").getAsString().toLowerCase(Locale.ROOT));
        if (bone.has("parent")) {
            bone.addProperty("parent", bone.get("parent").getAsString().toLowerCase(Locale.ROOT));
        }
        return bone;
    }

    /**
     * Merges a bone into an already collected bone of the same name, appending
     * cubes, joining polygon meshes and keeping existing locators and properties.
     */
    static void merge(final Map<String, JsonObject> bones, final JsonObject incoming) throws IOException {
        final String name = incoming.get("name").getAsString();
        final JsonObject target = bones.get(name);
        if (target == null) {
            bones.put(name, incoming);
            return;
        }

        // A conflict is only raised when both bones declare a parent; if only the incoming bone
        // has one, the fallback branch below copies it.
        if (target.has("parent") && incoming.has("parent") && !target.get("parent").equals(incoming.get("parent"))) {
            throw new IOException("Persona surfaces have conflicting bone parents");
        }

        for (final Map.Entry<String, JsonElement> entry : incoming.entrySet()) {
            final String property = entry.getKey();
            if (property.equals("cubes")) {
                if (!target.has(property)) {
                    target.add(property, new JsonArray());
                }
                incoming.getAsJsonArray(property).forEach(target.getAsJsonArray(property)::add);
            } else if (property.equals("poly_mesh")) {
                if (!target.has(property)) {
                    target.add(property, entry.getValue());
                } else {
                    join(target.getAsJsonObject(property), entry.getValue().getAsJsonObject());
                }
            } else if (property.equals("locators")) {
                if (!target.has(property)) {
                    target.add(property, new JsonObject());
                }
                for (final Map.Entry<String, JsonElement> locator : entry.getValue().getAsJsonObject().entrySet()) {
                    if (!target.getAsJsonObject(property).has(locator.getKey())) {
                        target.getAsJsonObject(property).add(locator.getKey(), locator.getValue());
                    }
                }
            } else if (!target.has(property)) {
                target.add(property, entry.getValue());
            }
        }
    }

    /**
     * Both meshes must hold positions, normals, uvs and polys, and agree on normalized_uvs,
     * because their UVs are concatenated without rescaling.
     */
    private static void join(final JsonObject target, final JsonObject incoming) throws IOException {
        if (!target.get("normalized_uvs").equals(incoming.get("normalized_uvs"))) {
            throw new IOException("Persona polygon meshes have incompatible UV coordinates");
        }

        final String[] attributes = {"positions", "normals", "uvs"};
        // Incoming indices are shifted past the entries the target already holds
        final int[] offsets = new int[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            // If the target holds 8 positions, 8 normals and 10 uvs, an incoming vertex [0, 1, 2]
            // becomes [8, 9, 12]. The offsets must be read before the attribute arrays are
            // appended below.
            offsets[i] = target.getAsJsonArray(attributes[i]).size();
        }

        // The target's polys become an explicit index array even if they were a "tri_list" or
        // "quad_list" string.
        final JsonArray polygons = polygons(target);
        for (final JsonElement element : polygons(incoming)) {
            final JsonArray polygon = element.getAsJsonArray();
            for (final JsonElement vertex : polygon) {
                final JsonArray indices = vertex.getAsJsonArray();
                // Each vertex needs exactly three indices: position, normal and uv, in that order.
                if (indices.size() != offsets.length) {
                    throw new IOException("Invalid persona polygon indices");
                }
                for (int i = 0; i < offsets.length; i++) {
                    // polygons() returns a deep copy or freshly built arrays, so shifting here
                    // leaves the incoming mesh's own polys unchanged.
                    indices.set(i, new JsonPrimitive(indices.get(i).getAsInt() + offsets[i]));
                }
            }
            polygons.add(polygon);
        }
        target.add("polys", polygons);

        for (final String attribute : attributes) {
            incoming.getAsJsonArray(attribute).forEach(target.getAsJsonArray(attribute)::add);
        }
        // The merged mesh averages normals if either source mesh asked for it.
        if (incoming.has("average_normals") && incoming.get("average_normals").getAsBoolean()) {
            target.addProperty("average_normals", true);
        }
    }

    private static JsonArray polygons(final JsonObject mesh) throws IOException {
        final JsonElement value = mesh.get("polys");
        // An explicit polygon list is deep-copied so callers can modify it freely.
        if (value.isJsonArray()) {
            return value.getAsJsonArray().deepCopy();
        }

        // Implicit topologies use the same index for position, normal and uv
        final int size = switch (value.getAsString()) {
            case "tri_list" -> 3;
            case "quad_list" -> 4;
            default -> throw new IOException("Unknown persona polygon topology");
        };
        // For example, a "quad_list" with 8 positions yields two polygons,
        // [[0,0,0],[1,1,1],[2,2,2],[3,3,3]] and [[4,4,4],…,[7,7,7]]. Normals and uvs must match
        // the position count.
        final int count = mesh.getAsJsonArray("positions").size();
        if (count % size != 0 || mesh.getAsJsonArray("normals").size() != count || mesh.getAsJsonArray("uvs").size() != count) {
            throw new IOException("Invalid persona polygon topology");
        }

        final JsonArray result = new JsonArray();
        for (int start = 0; start < count; start += size) {
            final JsonArray polygon = new JsonArray();
            for (int offset = 0; offset < size; offset++) {
                final JsonArray indices = new JsonArray();
                for (int index = 0; index < 3; index++) {
                    indices.add(start + offset);
                }
                polygon.add(indices);
            }
            result.add(polygon);
        }
        return result;
    }

    /**
     * Square atlas shorthand for the rectangular variant.
     */
    static void mapUvs(final JsonObject bone, final int width, final int height, final int x, final int y, final int atlasSize) throws IOException {
        mapUvs(bone, width, height, x, y, atlasSize, atlasSize);
    }

    /**
     * Cube UVs are shifted by the region origin in pixels, while mesh UVs become fractions of the
     * atlas with v flipped.
     */
    static void mapUvs(final JsonObject bone, final int width, final int height, final int x, final int y, final int atlasWidth, final int atlasHeight) throws IOException {
        if (bone.has("cubes")) {
            for (final JsonElement element : bone.getAsJsonArray("cubes")) {
                final JsonObject cube = element.getAsJsonObject();
                // Cubes without a uv are left as they are.
                if (!cube.has("uv")) {
                    continue;
                }
                // An array is a box UV origin, while an object maps each face to its own "uv"
                // pair.
                if (cube.get("uv").isJsonArray()) {
                    offset(cube.getAsJsonArray("uv"), x, y);
                } else {
                    for (final Map.Entry<String, JsonElement> face : cube.getAsJsonObject("uv").entrySet()) {
                        offset(face.getValue().getAsJsonObject().getAsJsonArray("uv"), x, y);
                    }
                }
            }
        }

        if (!bone.has("poly_mesh")) {
            return;
        }
        final JsonObject mesh = bone.getAsJsonObject("poly_mesh");
        // Normalized UVs are first scaled to the region's width and height; otherwise they are
        // taken as pixels inside the region.
        final boolean normalized = mesh.has("normalized_uvs") && mesh.get("normalized_uvs").getAsBoolean();
        for (final JsonElement element : mesh.getAsJsonArray("uvs")) {
            final JsonArray uv = element.getAsJsonArray();
            final float u = uv.get(0).getAsFloat();
            final float v = uv.get(1).getAsFloat();
            uv.set(0, new JsonPrimitive((x + u * (normalized ? width : 1)) / atlasWidth));
            // With x=64, y=32, width=height=32, a 128×128 atlas and normalized u=0.5, v=0.25: u' =
            // (64 + 16) / 128 = 0.625 and v' = 1 − (32 + 32 − 8) / 128 = 0.5625.
            uv.set(1, new JsonPrimitive(1f - (y + height - v * (normalized ? height : 1)) / atlasHeight));
        }
        // After conversion, every mesh UV is an atlas fraction, and the flag records that.
        mesh.addProperty("normalized_uvs", true);
    }

    private static void offset(final JsonArray uv, final int x, final int y) throws IOException {
        // A face lacking "uv" reaches here as null and is rejected together with pairs of the
        // wrong length.
        if (uv == null || uv.size() != 2) {
            throw new IOException("A persona cube has invalid UV coordinates");
        }
        uv.set(0, new JsonPrimitive(uv.get(0).getAsFloat() + x));
        uv.set(1, new JsonPrimitive(uv.get(1).getAsFloat() + y));
    }

}
