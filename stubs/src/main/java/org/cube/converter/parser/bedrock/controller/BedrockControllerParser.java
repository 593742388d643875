/*
 * Replacement of CubeConverter's BedrockControllerParser (small working replacement, see README): reads the
 * "render_controllers" of a Bedrock render controller document.
 */
package org.cube.converter.parser.bedrock.controller;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

public final class BedrockControllerParser {

    private BedrockControllerParser() {
    }

    /// Every controller of the document, in document order.
    public static List<BedrockRenderController> parse(final String json) {
        final List<BedrockRenderController> controllers = new ArrayList<>();
        final JsonObject document = JsonParser.parseString(json).getAsJsonObject();
        if (!document.has("render_controllers")) return List.of();
        for (final Map.Entry<String, JsonElement> entry : document.getAsJsonObject("render_controllers").entrySet()) {
            final JsonObject controller = entry.getValue().getAsJsonObject();
            final JsonObject arrays = controller.has("arrays") ? controller.getAsJsonObject("arrays") : new JsonObject();
            final Map<String, String> materials = new LinkedHashMap<>();
            if (controller.has("materials")) {
                for (final JsonElement group : controller.getAsJsonArray("materials")) {
                    group.getAsJsonObject().entrySet().forEach(material -> materials.put(material.getKey(), expression(material.getValue())));
                }
            }
            final JsonObject uv = controller.has("uv_anim") ? controller.getAsJsonObject("uv_anim") : new JsonObject();
            controllers.add(new BedrockRenderController(
                    entry.getKey(),
                    controller.has("geometry") ? expression(controller.get("geometry")) : "",
                    controller.has("textures") ? expressions(controller.getAsJsonArray("textures")) : List.of(),
                    Map.copyOf(materials),
                    arrays(arrays.getAsJsonObject("geometries")),
                    arrays(arrays.getAsJsonObject("textures")),
                    arrays(arrays.getAsJsonObject("materials")),
                    controller.has("part_visibility") ? partVisibility(controller.get("part_visibility")) : List.of(),
                    new BedrockRenderController.UvAnimation(
                            component(uv.get("offset"), 0, "0"), component(uv.get("offset"), 1, "0"),
                            component(uv.get("scale"), 0, "1"), component(uv.get("scale"), 1, "1")),
                    controller.has("ignore_lighting") && controller.get("ignore_lighting").getAsBoolean(),
                    controller.has("light_color_multiplier") ? expression(controller.get("light_color_multiplier")) : "1"
            ));
        }
        return List.copyOf(controllers);
    }

    /// The rules of a "part_visibility" array of {pattern: expression} objects, in order.
    public static List<BedrockRenderController.BoneVisibility> partVisibility(final JsonElement element) {
        final List<BedrockRenderController.BoneVisibility> rules = new ArrayList<>();
        for (final JsonElement group : element.getAsJsonArray()) {
            for (final Map.Entry<String, JsonElement> rule : group.getAsJsonObject().entrySet()) {
                rules.add(new BedrockRenderController.BoneVisibility(rule.getKey(), expression(rule.getValue())));
            }
        }
        return List.copyOf(rules);
    }

    private static List<BedrockRenderController.Array> arrays(final JsonObject arrays) {
        if (arrays == null) return List.of();
        final List<BedrockRenderController.Array> result = new ArrayList<>();
        arrays.entrySet().forEach(array -> result.add(new BedrockRenderController.Array(array.getKey(), expressions(array.getValue().getAsJsonArray()))));
        return List.copyOf(result);
    }

    private static List<String> expressions(final JsonArray array) {
        final List<String> result = new ArrayList<>();
        array.forEach(value -> result.add(expression(value)));
        return List.copyOf(result);
    }

    private static String component(final JsonElement vector, final int index, final String fallback) {
        return vector != null && vector.isJsonArray() && vector.getAsJsonArray().size() > index ? expression(vector.getAsJsonArray().get(index)) : fallback;
    }

    // Molang source of a JSON value: a string as written, a number as written, true/false as 1/0
    private static String expression(final JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean() ? "1" : "0";
        return value.getAsString();
    }
}
