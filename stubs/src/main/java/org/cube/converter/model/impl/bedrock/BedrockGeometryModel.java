/*
 * Replacement of CubeConverter's BedrockGeometryModel (small working replacement, see README): reads the
 * geometries of a Bedrock geometry document, both the current "minecraft:geometry" array and the legacy format of
 * top-level "geometry.name[:parent]" entries, checking that every bone has a name and every
 * pivot, rotation, cube origin and size is three numbers.
 */
package org.cube.converter.model.impl.bedrock;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BedrockGeometryModel {
    private final String identifier;

    private BedrockGeometryModel(final String identifier) {
        this.identifier = identifier;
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
            final String[] names = entry.getKey().split(":", 2);
            JsonObject geometry = entry.getValue().getAsJsonObject();
            if (!geometry.has("bones") && names.length == 2) geometry = parent(document, names[1]);
            models.add(read(names[0], geometry));
        }
        return List.copyOf(models);
    }

    // The legacy entry named as the given parent, with or without a parent of its own
    private static JsonObject parent(final JsonObject document, final String name) {
        for (final Map.Entry<String, JsonElement> entry : document.entrySet()) {
            if (entry.getKey().equals(name) || entry.getKey().startsWith(name + ":")) return entry.getValue().getAsJsonObject();
        }
        throw new JsonParseException("Missing parent geometry " + name);
    }

    private static BedrockGeometryModel read(final String identifier, final JsonObject geometry) {
        final JsonArray array = geometry.getAsJsonArray("bones");
        if (array != null) {
            for (final JsonElement element : array) {
                final JsonObject bone = element.getAsJsonObject();
                if (!bone.has("name") || bone.get("name").getAsString().isEmpty()) throw new JsonParseException("A geometry bone has no name");
                vector(bone, "pivot");
                vector(bone, "rotation");
                if (bone.has("cubes")) {
                    for (final JsonElement cube : bone.getAsJsonArray("cubes")) {
                        vector(cube.getAsJsonObject(), "origin");
                        vector(cube.getAsJsonObject(), "size");
                    }
                }
            }
        }
        return new BedrockGeometryModel(identifier);
    }

    private static void vector(final JsonObject object, final String key) {
        if (!object.has(key)) return;
        final JsonArray vector = object.getAsJsonArray(key);
        if (vector.size() != 3) throw new JsonParseException("The " + key + " of a geometry needs three numbers");
        for (final JsonElement value : vector) value.getAsFloat();
    }

    public String getIdentifier() {
        return identifier;
    }
}
