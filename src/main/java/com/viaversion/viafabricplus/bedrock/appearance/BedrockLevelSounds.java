package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

/// Level sound events of a pack's `sounds.json` (the `individual_event_sounds` table), as particle events and
/// other level sounds name them.
final class BedrockLevelSounds {
    // Level sound event names are dotted lower-case words, e.g. "fizz" or "bucket.fill.water".
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]+(?:\\.[a-z0-9_]+)*");
    private static final int MAX_NAME_LENGTH = 256;
    private static final int MAX_EVENTS = 4096;

    private BedrockLevelSounds() {
    }

    /// The canonical name of a level sound event, or null when the name is not a valid event name. Names compare
    /// ignoring ASCII case; the result is a fixed point, so it may be passed back in.
    static String name(final String eventName) {
        // Length is checked before lower-casing, so an oversized key is rejected without being
        // copied. Null and empty give null, never an empty name.
        if (eventName == null || eventName.isEmpty() || eventName.length() > MAX_NAME_LENGTH) return null;
        // Ascii.toLowerCase changes only A to Z, so the result does not depend on the default
        // locale, and lower-casing a canonical name returns it unchanged.
        final String canonical = Ascii.toLowerCase(eventName);
        return NAME.matcher(canonical).matches() ? canonical : null;
    }

    /// Reads the configured individual event sounds of one `sounds.json` document. Entries with names that are not
    /// event names are skipped; an entry with an invalid volume, pitch or sound is an error.
    static Map<String, Configured> read(final JsonObject soundsJson) throws IOException {
        try {
            final Map<String, Configured> result = new LinkedHashMap<>();
            final JsonElement individual = soundsJson.get("individual_event_sounds");
            if (individual == null || individual.isJsonNull()) return Map.of();
            final JsonElement events = individual.getAsJsonObject().get("events");
            if (events == null || events.isJsonNull()) return Map.of();
            // The cap counts every key in the object, including ones skipped below for invalid
            // names.
            if (events.getAsJsonObject().size() > MAX_EVENTS) throw new IOException("Too many configured level sounds");
            for (final Map.Entry<String, JsonElement> entry : events.getAsJsonObject().entrySet()) {
                final String name = name(entry.getKey());
                if (name == null) continue;
                final JsonObject event = entry.getValue().getAsJsonObject();
                final JsonElement sound = event.get("sound");
                if (sound != null && !sound.isJsonNull()
                    && (!sound.isJsonPrimitive() || !sound.getAsJsonPrimitive().isString() || sound.getAsString().length() > MAX_NAME_LENGTH)) {
                    throw new IOException("Invalid level sound definition name");
                }
                // Keys that differ only in case map to the same name, and the later entry in
                // document order wins. A missing sound becomes "" (none); a missing volume or
                // pitch is 1.
                result.put(name, new Configured(sound == null || sound.isJsonNull() ? "" : sound.getAsString(),
                    Range.read(event.get("volume")), Range.read(event.get("pitch"))));
            }
            return Map.copyOf(result);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid level sound configuration", invalid);
        }
    }

    /// The volume a sampled configuration volume plays at; zero or less means the sound is not played.
    static float volume(final float sampled) {
        // NaN and infinities also become 0, so the result is always finite and at least 0.
        return Float.isFinite(sampled) && sampled > 0F ? sampled : 0F;
    }

    /// One configured event: the `sound_definitions` event it plays (empty for none) and its volume and pitch.
    record Configured(String sound, Range volume, Range pitch) {
    }

    /// A fixed value or an inclusive `[min, max]` range drawn uniformly.
    record Range(float min, float max) {
        private static final Range ONE = new Range(1F, 1F);

        static Range read(final JsonElement value) throws IOException {
            if (value == null || value.isJsonNull()) return ONE;
            final float min;
            final float max;
            if (value.isJsonArray()) {
                if (value.getAsJsonArray().size() != 2) throw new IOException("Invalid level sound range");
                min = value.getAsJsonArray().get(0).getAsFloat();
                max = value.getAsJsonArray().get(1).getAsFloat();
            } else {
                min = value.getAsFloat();
                max = min;
            }
            // min == max is allowed and acts as a fixed value; only min > max is rejected.
            if (!Float.isFinite(min) || !Float.isFinite(max) || min > max) throw new IOException("Invalid level sound range");
            return new Range(min, max);
        }

        float sample(final RandomGenerator random) {
            // Equal bounds skip the draw, so a fixed value takes no random number. Example: [0.8,
            // 1.2] with nextFloat 0.5 gives 0.8 + 0.5 * 0.4 = 1.0. Because nextFloat is below 1,
            // max is reached only through rounding.
            return min == max ? min : min + random.nextFloat() * (max - min);
        }
    }
}
