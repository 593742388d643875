/*
 * Parses particle effect declarations from animation timelines and controller lists into
 * unmodifiable lists of records. timeline reads an object keyed by time in seconds, each key
 * holding one entry or an array of them, and sorts the result by time; entries reads an array and
 * gives every particle time 0. add builds each record and name checks the effect and locator
 * strings. Runtime failures while reading, such as a non-numeric key, are rethrown as IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public record BedrockAnimationParticle(
    float time,
    String effect,
    String locator,
    boolean attached,
    BedrockMolang.Program initialization
) {
    /**
     * Pairs a particle declaration with the Molang environment given at construction; the
     * environment is reachable only within the package.
     */
    public static final class Cue {
        final BedrockAnimationParticle declaration;
        final BedrockMolang environment;

        Cue(final BedrockAnimationParticle declaration, final BedrockMolang environment) {
            this.declaration = declaration;
            this.environment = environment;
        }

        public BedrockAnimationParticle declaration() {
            return declaration;
        }
    }

    static List<BedrockAnimationParticle> timeline(final JsonElement declared) throws IOException {
        if (declared == null) return List.of();
        // More than 4096 time keys are rejected before any entry is read.
        if (!declared.isJsonObject() || declared.getAsJsonObject().size() > 4096) {
            throw new IOException("Invalid animation particle timeline");
        }
        final List<BedrockAnimationParticle> result = new ArrayList<>();
        try {
            for (final Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
                // A key such as "0.5" gives 0.5 seconds; a non-numeric key throws
                // NumberFormatException, which the catch below turns into IOException.
                final float time = Float.parseFloat(entry.getKey());
                // NaN, infinities, negative times and times over 600 seconds are rejected.
                if (!Float.isFinite(time) || time < 0 || time > 600.0F) {
                    throw new IOException("Invalid particle event time");
                }
                if (entry.getValue().isJsonArray()) {
                    for (final JsonElement value : entry.getValue().getAsJsonArray()) add(result, time, value);
                } else {
                    add(result, time, entry.getValue());
                }
            }
            // Keys may come in any order, such as "1.0" before "0.5"; List.sort is stable, so
            // entries with equal times keep their declared order.
            result.sort(Comparator.comparingDouble(BedrockAnimationParticle::time));
            return List.copyOf(result);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid animation particle declaration", invalid);
        }
    }

    static List<BedrockAnimationParticle> entries(final JsonElement declared) throws IOException {
        if (declared == null) return List.of();
        if (!declared.isJsonArray() || declared.getAsJsonArray().size() > 4096) {
            throw new IOException("Invalid controller particle list");
        }
        final List<BedrockAnimationParticle> result = new ArrayList<>();
        try {
            // Controller particles carry no timeline position, so each one gets time 0.
            for (final JsonElement value : declared.getAsJsonArray()) add(result, 0, value);
            return List.copyOf(result);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid controller particle declaration", invalid);
        }
    }

    private static void add(final List<BedrockAnimationParticle> result, final float time, final JsonElement value) throws IOException {
        // The size check caps the total at 4096 records across all keys and arrays, not per key.
        if (!value.isJsonObject() || result.size() >= 4096) throw new IOException("Invalid animation particle entry");
        final JsonObject object = value.getAsJsonObject();
        result.add(new BedrockAnimationParticle(
            time,
            name(object.get("effect")),
            name(object.get("locator")),
            !object.has("bind_to_actor") || object.get("bind_to_actor").getAsBoolean(),
            BedrockMolang.Program.parse(object.get("pre_effect_script"), 0)
        ));
    }

    private static String name(final JsonElement value) throws IOException {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return "";
        final String name = value.getAsString();
        // Names over 512 characters or containing a NUL character are rejected.
        if (name.length() > 512 || name.indexOf('\0') >= 0) throw new IOException("Invalid particle event name");
        return name;
    }
}
