/*
 * Parses sound effect declarations, each reduced to a time, an effect name and a locator name,
 * into unmodifiable lists. read takes an object keyed by time in seconds, where each key holds one
 * entry or an array, and returns the entries sorted by time; entries takes a controller array and
 * gives each sound time 0. Both reject inputs above 4096 keys or array items and rethrow runtime
 * failures such as a non-numeric key as IOException. add caps the total count and name checks each
 * string.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public record BedrockAnimationSound(float time, String effect, String locator) {
    static List<BedrockAnimationSound> read(final JsonElement declared) throws IOException {
        if (declared == null) return List.of();
        if (!declared.isJsonObject() || declared.getAsJsonObject().size() > 4096) {
            throw new IOException("Invalid animation sound timeline");
        }
        final List<BedrockAnimationSound> entries = new ArrayList<>();
        try {
            for (final Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
                // A key such as "2.25" becomes 2.25 seconds; a non-numeric key throws
                // NumberFormatException, caught below as an IOException.
                final float time = Float.parseFloat(entry.getKey());
                // NaN, infinities, negative times and times over 600 seconds are rejected.
                if (!Float.isFinite(time) || time < 0 || time > 600.0F) {
                    throw new IOException("Invalid animation sound time");
                }
                final JsonElement value = entry.getValue();
                if (value.isJsonArray()) {
                    for (final JsonElement sound : value.getAsJsonArray()) add(entries, time, sound);
                } else {
                    add(entries, time, value);
                }
            }
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid animation sound declaration", invalid);
        }
        // Sorting is stable, so sounds sharing a time keep their declared order.
        entries.sort(Comparator.comparingDouble(BedrockAnimationSound::time));
        return List.copyOf(entries);
    }

    static List<BedrockAnimationSound> entries(final JsonElement declared) throws IOException {
        if (declared == null) return List.of();
        if (!declared.isJsonArray() || declared.getAsJsonArray().size() > 4096) {
            throw new IOException("Invalid controller sound list");
        }
        final List<BedrockAnimationSound> entries = new ArrayList<>();
        try {
            // Each controller sound gets time 0.
            for (final JsonElement value : declared.getAsJsonArray()) add(entries, 0, value);
        }
        catch (final RuntimeException invalid) {
            throw new IOException("Invalid controller sound declaration", invalid);
        }
        return List.copyOf(entries);
    }

    private static void add(final List<BedrockAnimationSound> entries, final float time, final JsonElement value) throws IOException {
        // The size check caps the total at 4096 sounds across all keys and arrays, and any entry
        // that is not an object is rejected.
        if (!value.isJsonObject() || entries.size() >= 4096) throw new IOException("Invalid animation sound entry");
        final JsonObject object = value.getAsJsonObject();
        entries.add(new BedrockAnimationSound(time, name(object.get("effect")), name(object.get("locator"))));
    }

    private static String name(final JsonElement value) throws IOException {
        // A missing or non-string value yields the empty string instead of failing.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return "";
        final String name = value.getAsString();
        // Names over 512 characters or containing a NUL character are rejected.
        if (name.length() > 512 || name.indexOf('\0') >= 0) throw new IOException("Invalid animation sound name");
        return name;
    }
}
