/*
 * Parses an emitter's event timeline from JSON and, on each movement step, reports which named
 * event lists fire for the distance travelled. read passes the object and its recognised keys to
 * BedrockParticleLifetimeEvents.read. It then builds immutable lists of one-shot and repeating
 * distance triggers. travel is later called with the previous and current travelled distance and
 * hands each triggered names list to the sink.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Emitter timeline reader
 */
record BedrockEmitterEvents(
    BedrockParticleLifetimeEvents lifetime,
    List<Distance> travel,
    List<Distance> looping
) {
    /**
     * Throws IOException for any malformed section. Both trigger lists are optional and come back
     * empty when their key is absent.
     */
    static BedrockEmitterEvents read(final JsonObject value) throws IOException {
        final var lifetime = BedrockParticleLifetimeEvents.read(
            value,
            Set.of(
                "creation_event",
                "expiration_event",
                "timeline",
                "travel_distance_events",
                "looping_travel_distance_events"
            )
        );
        final var travel = new ArrayList<Distance>();
        final var looping = new ArrayList<Distance>();
        if (value.has("travel_distance_events")) {
            final var entries = value.get("travel_distance_events");
            // One-shot triggers are an object keyed by distance text, capped at 256 entries so an
            // oversized definition is rejected up front.
            if (!entries.isJsonObject() || entries.getAsJsonObject().size() > 256) {
                throw new IOException("Invalid emitter travel events");
            }
            // TreeMap sorts keys as strings, so triggers fire within one step in lexicographic
            // order, e.g. "10" before "2".
            for (final var entry : new TreeMap<>(entries.getAsJsonObject().asMap()).entrySet()) {
                travel.add(new Distance(
                    distance(entry.getKey()),
                    BedrockParticleLifetimeEvents.names(entry.getValue())
                ));
            }
        }
        if (value.has("looping_travel_distance_events")) {
            final var entries = value.get("looping_travel_distance_events");
            if (!entries.isJsonArray() || entries.getAsJsonArray().size() > 256) {
                throw new IOException("Invalid repeating emitter travel events");
            }
            for (final var entry : entries.getAsJsonArray()) {
                if (!entry.isJsonObject()) {
                    throw new IOException("Invalid repeating emitter travel event");
                }
                final var event = entry.getAsJsonObject();
                // The distance must be a JSON number; its text form is then parsed by distance, so
                // the same finite, plus or minus 1,000,000 range applies.
                if (!event.has("distance") || !event.get("distance").isJsonPrimitive() || !event.getAsJsonPrimitive("distance").isNumber()) {
                    throw new IOException("Invalid repeating emitter travel distance");
                }
                looping.add(new Distance(
                    distance(event.get("distance").getAsString()),
                    BedrockParticleLifetimeEvents.names(event.get("effects"))
                ));
            }
        }
        return new BedrockEmitterEvents(lifetime, List.copyOf(travel), List.copyOf(looping));
    }

    /**
     * Expired emitters fire nothing. A one-shot trigger fires when its distance lies in the
     * half-open range [previous, current), so a trigger exactly at current is not part of this
     * step.
     */
    void travel(final float previous, final float current, final boolean expired, final java.util.function.Consumer<List<String>> sink) {
        if (expired) {
            return;
        }
        for (final var event : travel) {
            if (previous <= event.distance && event.distance < current) {
                sink.accept(event.names);
            }
        }
        for (final var event : looping) {
            // Fires whenever the travelled distance crosses a multiple of the loop distance
            final var before = floor(previous / event.distance);
            // Example: loop distance 2, previous 3.5 and current 4.1 give floors 1 and 2, so the
            // names fire once per step even if several multiples were crossed.
            final var after = floor(current / event.distance);
            // The floors are whole numbers stored as floats, so a difference of at least one ulp
            // of 1.0 just means they differ, and abs makes a backward crossing fire too. For
            // non-negative distances a zero loop distance gives NaN or infinity on both sides,
            // which floor maps to Integer.MIN_VALUE, so it never fires.
            if (Math.abs(before - after) >= Math.ulp(1.0F)) {
                sink.accept(event.names);
            }
        }
    }

    /**
     * Accepts any text Float.parseFloat understands, then rejects NaN, infinities and magnitudes
     * over 1,000,000. Parse failures are rethrown as IOException with the cause kept.
     */
    private static float distance(final String value) throws IOException {
        try {
            final var distance = Float.parseFloat(value);
            if (!Float.isFinite(distance) || Math.abs(distance) > 1_000_000.0F) {
                throw new IOException("Invalid emitter event distance");
            }
            return distance;
        } catch (final NumberFormatException invalid) {
            throw new IOException("Invalid emitter event distance", invalid);
        }
    }

    private static float floor(final float value) {
        // Non-finite values or values outside int range select Integer.MIN_VALUE instead of being
        // cast.
        final var integer = Float.isFinite(value) && value < 2_147_483_648.0F && value >= -2_147_483_648.0F
            ? (int) value
            : Integer.MIN_VALUE;
        // The cast truncates toward zero, so negative non-integers need one subtracted: -1.5 casts
        // to -1, which is above -1.5, giving -2.
        return integer - (integer > value ? 1 : 0);
    }

    record Distance(
        float distance,
        List<String> names
    ) {
        Distance {
            // Stores the names as an immutable list so a trigger cannot change after construction;
            // List.copyOf rejects null elements.
            names = List.copyOf(names);
        }
    }
}
