/*
 * Parses the event names a particle fires on creation, on expiration and at timeline offsets, and
 * fires timeline entries as an emitter's age crosses them. read validates the JSON strictly,
 * rejecting unknown fields, non-string or empty names and lists over 256 entries. Timeline keys
 * become nanosecond offsets through BedrockParticleLifetime.duration. advance takes the previous
 * and current ages from a lifetime Frame.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/** Bounded particle lifetime events. */
record BedrockParticleLifetimeEvents(
        List<String> creation, List<String> expiration, List<Timed> timeline) {
    static BedrockParticleLifetimeEvents read(JsonObject value) throws IOException {
        return read(value, Set.of("creation_event", "expiration_event", "timeline"));
    }

    /**
     * The field set lets a caller accept a narrower set of keys; any other key fails the whole
     * read.
     */
    static BedrockParticleLifetimeEvents read(JsonObject value, Set<String> fields) throws IOException {
        for (String field : value.keySet()) {
            if (!fields.contains(field)) throw new IOException("Unsupported particle lifetime event field: " + field);
        }
        List<Timed> times = new ArrayList<>();
        if (value.has("timeline")) {
            if (!value.get("timeline").isJsonObject() || value.getAsJsonObject("timeline").size() > 256) {
                throw new IOException("Invalid particle event timeline");
            }
            // TreeMap orders entries by key string, not by number, so "10" comes before "2"; this
            // affects only the order in which events due in the same advance reach the sink.
            for (var entry : new TreeMap<>(value.getAsJsonObject("timeline").asMap()).entrySet()) {
                float time = Float.parseFloat(entry.getKey());
                if (!Float.isFinite(time) || time < 0.0f || time > 1_000_000.0f) {
                    throw new IOException("Invalid particle event time");
                }
                times.add(new Timed(BedrockParticleLifetime.duration(time), names(entry.getValue())));
            }
        }
        return new BedrockParticleLifetimeEvents(
                names(value.get("creation_event")), names(value.get("expiration_event")), List.copyOf(times));
    }

    /**
     * Fires each entry whose time lies in the half-open window from previous to current: with
     * previous 0 and current 50 ms, an event at 0 fires now and one at 50 ms waits for the next
     * call. When current is not greater than previous, nothing fires.
     */
    void advance(long previous, long current, Consumer<List<String>> sink) {
        for (Timed event : timeline) {
            if (previous <= event.nanos && event.nanos < current) sink.accept(event.names);
        }
    }

    /**
     * A missing field gives an empty list, a single string a one-element list, and an array up to
     * 256 names; the result is unmodifiable.
     */
    static List<String> names(JsonElement value) throws IOException {
        if (value == null) return List.of();
        List<String> names = new ArrayList<>();
        if (value.isJsonArray()) {
            if (value.getAsJsonArray().size() > 256) throw new IOException("Particle event list exceeds its limit");
            for (JsonElement name : value.getAsJsonArray()) names.add(name(name));
        } else {
            names.add(name(value));
        }
        return List.copyOf(names);
    }

    private static String name(JsonElement value) throws IOException {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IOException("Invalid particle event name");
        }
        String name = value.getAsString();
        if (name.isEmpty() || name.length() > 256) throw new IOException("Invalid particle event name");
        return name;
    }

    record Timed(long nanos, List<String> names) {}
}
