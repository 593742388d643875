/*
 * Reads an entity's render_controllers references and the controller definitions they name into
 * condition, geometry and bone visibility programs, then evaluates them against a Molang context.
 * read normalizes each part_visibility group, hands it to the cube converter's controller parser
 * and turns every declared pattern into a wildcard bone pattern with a parsed expression. sample
 * binds the entity's geometry map, skips controllers whose condition is zero or whose geometry
 * differs from the "default" geometry, and returns one list of part visibilities per remaining
 * controller. Overlong keys and too many rules or controllers make read throw IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.parser.bedrock.controller.BedrockControllerParser;

final class BedrockActorVisibility {
    /**
     * Both collections are copied to unmodifiable forms in the constructor.
     */
    private final List<Controller> controllers;
    private final Map<String, String> geometries;

    private BedrockActorVisibility(final List<Controller> controllers, final Map<String, String> geometries) {
        this.controllers = List.copyOf(controllers);
        this.geometries = Map.copyOf(geometries);
    }

    /**
     * definitions maps controller names to their JSON; a reference whose name is missing there is
     * skipped rather than rejected.
     */
    static BedrockActorVisibility read(final JsonObject entity, final Map<String, JsonObject> definitions) throws IOException {
        final List<Controller> controllers = new ArrayList<>();
        final JsonElement references = entity.get("render_controllers");
        if (references != null) {
            for (final JsonElement reference : references.getAsJsonArray()) {
                final String name;
                final JsonElement condition;
                // A reference is either a bare string name with no condition or a single-entry
                // object mapping the name to its condition; objects of any other size throw.
                if (reference.isJsonPrimitive() && reference.getAsJsonPrimitive().isString()) {
                    name = reference.getAsString();
                    condition = null;
                } else if (reference.getAsJsonObject().size() == 1) {
                    final Map.Entry<String, JsonElement> entry = reference.getAsJsonObject().entrySet().iterator().next();
                    name = entry.getKey();
                    condition = entry.getValue();
                } else {
                    throw new IOException("Invalid actor render controller reference");
                }
                final JsonObject definition = definitions.get(name);
                if (definition == null) continue;

                final List<Rule> rules = new ArrayList<>();
                final JsonArray visibility = definition.getAsJsonArray("part_visibility");
                if (visibility != null) {
                    final JsonArray normalized = new JsonArray();
                    // The count covers every group of this one reference, so one controller may
                    // declare at most 4096 visibility entries, and any key over 512 characters is
                    // rejected too.
                    int count = 0;
                    for (final JsonElement group : visibility) {
                        final JsonObject values = new JsonObject();
                        for (final Map.Entry<String, JsonElement> entry : group.getAsJsonObject().entrySet()) {
                            if (entry.getKey().length() > 512 || ++count > 4096) {
                                throw new IOException("Too many actor part visibility rules");
                            }
                            final JsonElement value = entry.getValue();
                            if (!value.isJsonNull() && !value.isJsonPrimitive()) {
                                throw new IOException("Invalid actor part visibility expression");
                            }
                            // Null becomes 1 and booleans become 1 or 0, so {"leg*": true} turns
                            // into {"leg*": 1}; numbers and strings pass unchanged.
                            values.add(entry.getKey(), value.isJsonNull() ? new JsonPrimitive(1)
                                : value.getAsJsonPrimitive().isBoolean() ? new JsonPrimitive(value.getAsBoolean() ? 1 : 0) : value);
                        }
                        normalized.add(values);
                    }

                    // The tree is serialized and re-parsed with the relocated Gson parser, turning
                    // the com.google.gson tree into the type given to the controller parser.
                    final List<BedrockRenderController.BoneVisibility> declarations = BedrockControllerParser.partVisibility(
                        JsonParser.parseString(normalized.toString())
                    );
                    for (final BedrockRenderController.BoneVisibility declaration : declarations) {
                        rules.add(new Rule(
                            BedrockBonePattern.wildcard(declaration.pattern()),
                            expression(new JsonPrimitive(declaration.expression()))
                        ));
                    }
                }

                // A bare string reference leaves condition null here.
                controllers.add(new Controller(
                    expression(condition),
                    definition.has("geometry") ? expression(definition.get("geometry")) : null,
                    List.copyOf(rules)
                ));
                // Checked after adding, so the 257th controller is the one that throws.
                if (controllers.size() > 256) {
                    throw new IOException("Too many actor render controllers");
                }
            }
        }
        final Map<String, String> geometries = new LinkedHashMap<>();
        if (entity.has("geometry")) {
            // Each geometry entry's value is read as a string.
            entity.getAsJsonObject("geometry").entrySet().forEach(entry -> geometries.put(entry.getKey(), entry.getValue().getAsString()));
        }
        return new BedrockActorVisibility(controllers, geometries);
    }

    /**
     * Booleans become 1 or 0 before parsing, for example true becomes 1; other values, including
     * null, go to the parser unchanged.
     */
    private static BedrockMolang.Program expression(final JsonElement value) throws IOException {
        return BedrockMolang.Program.parse(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
            ? new JsonPrimitive(value.getAsBoolean() ? 1 : 0) : value, 1);
    }

    BedrockActorAnimation.Visibility sample(final BedrockMolang molang) {
        // With no controllers the result is UNSPECIFIED rather than a specified but empty list.
        if (controllers.isEmpty()) return BedrockActorAnimation.Visibility.UNSPECIFIED;
        // Exposes the entity's geometry map to Molang so controller geometry expressions can look
        // up its entries.
        molang.binding("geometry", geometries);
        final String primary = geometries.get("default");
        final List<List<BedrockActorAnimation.PartVisibility>> selected = new ArrayList<>();
        for (final Controller controller : controllers) {
            // A condition evaluating to exactly zero drops the controller for this sample.
            if (molang.evaluate(controller.condition, 0) == 0f) continue;
            // The geometry filter applies only when both a "default" geometry and a controller
            // geometry exist; a controller whose geometry value is another string than the default
            // is skipped.
            if (primary != null && controller.geometry != null && !primary.equals(molang.value(controller.geometry).getAsString())) continue;
            final List<BedrockActorAnimation.PartVisibility> parts = new ArrayList<>();
            for (final Rule rule : controller.rules) {
                // Any nonzero result marks the matched bones visible and zero hides them.
                parts.add(new BedrockActorAnimation.PartVisibility(rule.pattern, molang.evaluate(rule.expression, 0) != 0f));
            }
            selected.add(List.copyOf(parts));
        }
        // Specified even when every controller was skipped, in which case the list is empty.
        return new BedrockActorAnimation.Visibility(true, List.copyOf(selected));
    }

    private record Controller(
        BedrockMolang.Program condition,
        BedrockMolang.Program geometry,
        List<Rule> rules
    ) {
    }

    private record Rule(BedrockBonePattern pattern, BedrockMolang.Program expression) {
    }
}
