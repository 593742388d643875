/*
 * Replacement of CubeConverter's BedrockGeometryModel (small working replacement, see README): reads the
 * geometries of a Bedrock geometry document, both the current "minecraft:geometry" array and the legacy format of
 * top-level "geometry.name[:parent]" entries (a child's bones replacing its parent's bones of the same name), checking that every bone has a name and every
 * pivot, rotation, cube origin and size is three numbers. Keeps the texture size (64x64 when not given) and the
 * bones with their cubes: inflate and mirror fall back to the bone's, a cube's pivot to its center, its uv is a box
 * corner [u, v] or per-face {uv, uv_size, uv_rotation} objects.
 */
package org.cube.converter.model.impl.bedrock;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position2V;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

public final class BedrockGeometryModel {
    private final String identifier;
    private final Position2V textureSize;
    private final List<Parent> parents;

    private BedrockGeometryModel(final String identifier, final Position2V textureSize, final List<Parent> parents) {
        this.identifier = identifier;
        this.textureSize = textureSize;
        this.parents = List.copyOf(parents);
    }

    /// Every geometry of the document, in document order; a malformed one throws JsonParseException.
    public static List<BedrockGeometryModel> fromJson(final String json) {
        return fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    public static List<BedrockGeometryModel> fromJson(final JsonObject document) {
        final List<BedrockGeometryModel> models = new ArrayList<>();
        if (document.has("minecraft:geometry")) {
            for (final JsonElement element : document.getAsJsonArray("minecraft:geometry")) {
                final JsonObject geometry = element.getAsJsonObject();
                models.add(read(geometry.getAsJsonObject("description").get("identifier").getAsString(), geometry));
            }
            return List.copyOf(models);
        }
        for (final Map.Entry<String, JsonElement> entry : document.entrySet()) {
            if (!entry.getKey().startsWith("geometry.")) continue;
            models.add(read(entry.getKey().split(":", 2)[0], inherited(document, entry.getKey(), 0)));
        }
        return List.copyOf(models);
    }

    // A legacy entry with its parent's (and so on) bones and texture size merged in: the child's bones replace the
    // parent's bones of the same name, the others keep their place; the child's texture size wins when it has one
    private static JsonObject inherited(final JsonObject document, final String key, final int depth) {
        final JsonObject geometry = document.getAsJsonObject(key);
        final String[] names = key.split(":", 2);
        if (names.length < 2) return geometry;
        if (depth > 32) throw new JsonParseException("Geometry inheritance loop at " + key);
        final JsonObject parent = inherited(document, parentKey(document, names[1]), depth + 1);
        final JsonObject merged = parent.deepCopy();
        geometry.entrySet().forEach(property -> {
            if (!property.getKey().equals("bones")) merged.add(property.getKey(), property.getValue().deepCopy());
        });
        if (geometry.has("bones")) {
            final Map<String, JsonElement> bones = new LinkedHashMap<>();
            for (final JsonArray source : new JsonArray[]{parent.getAsJsonArray("bones"), geometry.getAsJsonArray("bones")}) {
                if (source == null) continue;
                for (final JsonElement bone : source) {
                    final JsonElement name = bone.isJsonObject() ? bone.getAsJsonObject().get("name") : null;
                    bones.put(name == null ? "\n" + bones.size() : name.getAsString(), bone.deepCopy());
                }
            }
            final JsonArray array = new JsonArray();
            bones.values().forEach(array::add);
            merged.add("bones", array);
        }
        return merged;
    }

    // The key of the legacy entry named as the given parent, with or without a parent of its own
    private static String parentKey(final JsonObject document, final String name) {
        for (final Map.Entry<String, JsonElement> entry : document.entrySet()) {
            if (entry.getKey().equals(name) || entry.getKey().startsWith(name + ":")) return entry.getKey();
        }
        throw new JsonParseException("Missing parent geometry " + name);
    }

    private static BedrockGeometryModel read(final String identifier, final JsonObject geometry) {
        final JsonArray array = geometry.getAsJsonArray("bones");
        final List<Parent> parents = new ArrayList<>();
        if (array != null) {
            for (final JsonElement element : array) {
                final JsonObject bone = element.getAsJsonObject();
                if (!bone.has("name") || bone.get("name").getAsString().isEmpty()) throw new JsonParseException("A geometry bone has no name");
                final Position3V pivot = vector(bone, "pivot");
                final Position3V rotation = vector(bone, "rotation");
                final float inflate = bone.has("inflate") ? bone.get("inflate").getAsFloat() : 0F;
                final boolean mirror = bone.has("mirror") && bone.get("mirror").getAsBoolean();
                final Map<Integer, Cube> cubes = new HashMap<>();
                if (bone.has("cubes")) {
                    for (final JsonElement cube : bone.getAsJsonArray("cubes")) {
                        cubes.put(cubes.size(), cube(cube.getAsJsonObject(), inflate, mirror));
                    }
                }
                final String parent = bone.has("parent") && !bone.get("parent").isJsonNull() ? bone.get("parent").getAsString() : null;
                parents.add(new Parent(bone.get("name").getAsString(), parent, pivot, rotation, cubes));
            }
        }
        final JsonObject description = geometry.has("description") ? geometry.getAsJsonObject("description") : geometry;
        final float width = number(description, description == geometry ? "texturewidth" : "texture_width", 64F);
        final float height = number(description, description == geometry ? "textureheight" : "texture_height", 64F);
        return new BedrockGeometryModel(identifier, new Position2V(width, height), parents);
    }

    private static Cube cube(final JsonObject cube, final float boneInflate, final boolean boneMirror) {
        final Position3V origin = vector(cube, "origin");
        final Position3V size = vector(cube, "size");
        final Position3V pivot = cube.has("pivot") ? vector(cube, "pivot")
                : new Position3V(origin.x() + size.x() / 2F, origin.y() + size.y() / 2F, origin.z() + size.z() / 2F);
        final float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : boneInflate;
        final boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() : boneMirror;
        final JsonElement uv = cube.get("uv");
        final UVMap map;
        if (uv != null && uv.isJsonObject()) {
            final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
            final Map<Direction, Float> rotations = new EnumMap<>(Direction.class);
            for (final Map.Entry<String, JsonElement> entry : uv.getAsJsonObject().entrySet()) {
                final Direction face;
                try {
                    face = Direction.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
                } catch (final IllegalArgumentException unknown) {
                    continue;
                }
                final JsonObject value = entry.getValue().getAsJsonObject();
                final JsonArray corner = value.getAsJsonArray("uv");
                final JsonArray extent = value.has("uv_size") ? value.getAsJsonArray("uv_size") : null;
                if (corner == null || corner.size() != 2 || extent != null && extent.size() != 2) {
                    throw new JsonParseException("A geometry face uv needs two numbers");
                }
                final float u = corner.get(0).getAsFloat(), v = corner.get(1).getAsFloat();
                final float w = extent == null ? 0F : extent.get(0).getAsFloat(), h = extent == null ? 0F : extent.get(1).getAsFloat();
                faces.put(face, new Float[]{u, v, u + w, v + h});
                rotations.put(face, value.has("uv_rotation") ? value.get("uv_rotation").getAsFloat() : 0F);
            }
            map = UVMap.fromPerFace(faces, rotations);
        } else {
            final JsonArray corner = uv != null && uv.isJsonArray() ? uv.getAsJsonArray() : null;
            if (corner != null && corner.size() != 2) throw new JsonParseException("A geometry box uv needs two numbers");
            map = UVMap.fromBoxUV(size, corner == null ? new Float[]{0F, 0F} : new Float[]{corner.get(0).getAsFloat(), corner.get(1).getAsFloat()}, mirror);
        }
        return new Cube(origin, size, pivot, vector(cube, "rotation"), inflate, mirror, map);
    }

    private static float number(final JsonObject object, final String key, final float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    /// The three numbers under the key, zero when it is missing.
    private static Position3V vector(final JsonObject object, final String key) {
        if (!object.has(key)) return new Position3V(0F, 0F, 0F);
        final JsonArray vector = object.getAsJsonArray(key);
        if (vector.size() != 3) throw new JsonParseException("The " + key + " of a geometry needs three numbers");
        return new Position3V(vector.get(0).getAsFloat(), vector.get(1).getAsFloat(), vector.get(2).getAsFloat());
    }

    public String getIdentifier() {
        return identifier;
    }

    public Position2V getTextureSize() {
        return textureSize;
    }

    /// The bones in document order.
    public List<Parent> getParents() {
        return parents;
    }
}
