/*
 * Replacement of CubeConverter's BedrockEntityParser (small working replacement, see README): reads the description
 * of a {"minecraft:client_entity": ...} document, or of a {"minecraft:attachable": ...} document's description.
 */
package org.cube.converter.parser.bedrock.data.impl;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.data.bedrock.BedrockEntityData;

public final class BedrockEntityParser {

    private BedrockEntityParser() {
    }

    public static BedrockEntityData parse(final String json) {
        final JsonObject description = JsonParser.parseString(json).getAsJsonObject()
                .getAsJsonObject("minecraft:client_entity").getAsJsonObject("description");
        final Parts parts = parts(description);
        return new BedrockEntityData(parts.geometries, parts.textures, parts.materials, parts.scripts, parts.controllers);
    }

    /// The description of an attachable, read as an entity description is.
    public static BedrockAttachableData parseAttachable(final JsonObject description) {
        final Parts parts = parts(description);
        return new BedrockAttachableData(parts.geometries, parts.textures, parts.materials, parts.scripts, parts.controllers);
    }

    private record Parts(Map<String, String> geometries, Map<String, String> textures, Map<String, String> materials,
                         BedrockEntityData.Scripts scripts, List<BedrockEntityData.RenderController> controllers) {
    }

    private static Parts parts(final JsonObject description) {
        final JsonObject scripts = description.has("scripts") ? description.getAsJsonObject("scripts") : new JsonObject();
        final List<BedrockEntityData.RenderController> controllers = new ArrayList<>();
        if (description.has("render_controllers")) {
            for (final JsonElement reference : description.getAsJsonArray("render_controllers")) {
                if (reference.isJsonPrimitive()) {
                    controllers.add(new BedrockEntityData.RenderController(reference.getAsString(), ""));
                } else {
                    for (final Map.Entry<String, JsonElement> entry : reference.getAsJsonObject().entrySet()) {
                        controllers.add(new BedrockEntityData.RenderController(entry.getKey(), condition(entry.getValue())));
                    }
                }
            }
        }
        return new Parts(names(description, "geometry"), names(description, "textures"), names(description, "materials"),
                new BedrockEntityData.Scripts(statements(scripts.get("initialize")), statements(scripts.get("pre_animation")),
                        statements(scripts.get("parent_setup"))),
                controllers);
    }

    private static Map<String, String> names(final JsonObject description, final String key) {
        final Map<String, String> names = new LinkedHashMap<>();
        if (description.has(key)) description.getAsJsonObject(key).entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
        return names;
    }

    // Molang source of a condition: as written, true/false as 1/0
    private static String condition(final JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean() ? "1" : "0";
        return value.getAsString();
    }

    // A list of statements, or a single statement written as a string
    private static List<String> statements(final JsonElement value) {
        if (value == null) return List.of();
        if (value.isJsonPrimitive()) return List.of(value.getAsString());
        final List<String> statements = new ArrayList<>();
        value.getAsJsonArray().forEach(statement -> statements.add(statement.getAsString()));
        return List.copyOf(statements);
    }
}
