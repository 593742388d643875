/*
 * Parses the Molang "binding" expression of each bone in a geometry JSON object into a program
 * keyed by bone name, and later evaluates every program against a caller-supplied BedrockMolang to
 * map each bound bone to the owner bone it attaches to. Parsing happens once in the constructor;
 * evaluate reuses the stored programs with whatever queries and context the evaluator holds at
 * call time. queries() supplies an item_slot_to_bone_name query that binding expressions can call.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation.Query;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolang.Program;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.redlance.mocha.runtime.value.Value;

public final class BedrockAttachableBindings {
    private final Map<String, BedrockMolang.Program> programs;

    public BedrockAttachableBindings(final JsonObject geometry) throws IOException {
        final Map<String, BedrockMolang.Program> programs = new LinkedHashMap<>();
        if (geometry.has("bones")) {
            for (final JsonElement value : geometry.getAsJsonArray("bones")) {
                final JsonObject bone = value.getAsJsonObject();
                if (bone.has("binding")) {
                    // The binding string is wrapped as a JSON string primitive before parsing; a
                    // later bone with the same name replaces the earlier program but keeps its
                    // original position.
                    programs.put(bone.get("name").getAsString(), Program.parse(new JsonPrimitive(bone.get("binding").getAsString()), 0f));
                }
            }
        }
        // Read-only, so the key set returned by bones() cannot be changed by callers.
        this.programs = Collections.unmodifiableMap(programs);
    }

    public Set<String> bones() {
        return this.programs.keySet();
    }

    /**
     * Bindings are evaluated in geometry order; any failure aborts with no partial map, and the
     * returned map is immutable.
     */
    Map<String, String> evaluate(final BedrockMolang molang) throws IOException {
        final Map<String, String> result = new LinkedHashMap<>();
        for (final Map.Entry<String, BedrockMolang.Program> entry : this.programs.entrySet()) {
            final Value value = molang.value(entry.getValue());
            if (!value.isString()) {
                throw new IOException("Attachable binding did not return an owner bone name");
            }
            final String bone = value.getAsString();
            // The slot query below returns "" when it gets no string argument, which is rejected
            // here.
            if (bone.isBlank()) {
                throw new IOException("Attachable binding did not resolve an owner bone");
            }
            result.put(entry.getKey(), bone);
        }
        return Map.copyOf(result);
    }

    public static Map<String, Object> queries() {
        return Map.of("item_slot_to_bone_name", (Query) arguments -> {
            // For example "main_hand" gives "rightitem", and an unknown slot such as "head" passes
            // through as "head".
            if (!arguments.isEmpty() && arguments.getFirst() instanceof final String slot) {
                return switch (slot) {
                    case "main_hand" -> "rightitem";
                    case "off_hand" -> "leftitem";
                    default -> slot;
                };
            }
            return "";
        });
    }

}
