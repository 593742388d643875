/*
 * Describes one Bedrock sound event parsed from its JSON definition: category, subtitle, distance
 * limits and a weighted list of samples. read coerces loosely typed JSON into these fields, uses
 * defaults for missing values and wraps Gson runtime failures in IOException. select draws one
 * sample by weight and combines its volume and pitch with the caller's. attenuation turns the
 * distance fields into a rolloff model, and group picks a per-category value from a caller's map.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/**
 * samples keeps the JSON array order, which the weighted walk in select depends on.
 */
record BedrockSoundEvent(
    String category,
    String subtitle,
    float minimumDistance,
    float maximumDistance,
    boolean legacyMaximumDistance,
    List<Sample> samples
) {

    BedrockSoundEvent {
        // Copied into an unmodifiable list, so later changes to the list passed in do not reach
        // the record.
        samples = List.copyOf(samples);
    }

    static BedrockSoundEvent read(final JsonObject event) throws IOException {
        try {
            final String category = string(event.get("category"));
            // Music and ui default to non-positional; the match ignores ASCII case, and a missing
            // category reads as empty and stays positional.
            boolean defaultPositional = !asciiEquals(category, "music") && !asciiEquals(category, "ui");
            final ArrayList<Sample> samples = new ArrayList<>();
            final JsonElement rawSamples = event.get("sounds");
            if (rawSamples != null && !rawSamples.isJsonNull()) {
                // Lists larger than 4096 entries are rejected.
                if (!rawSamples.isJsonArray() || rawSamples.getAsJsonArray().size() > 4096) {
                    throw new IOException("Invalid Bedrock sound sample list");
                }
                for (final JsonElement element : rawSamples.getAsJsonArray()) {
                    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                        // A bare string gets volume 1, pitch 1, weight 1, no streaming and the
                        // current positional default, with interruptible and concurrent false,
                        // whereas object entries default both to true.
                        samples.add(new Sample(string(element), 1F, 1F, 1, false, defaultPositional, false, false));
                        continue;
                    }
                    if (!element.isJsonObject()) {
                        throw new IOException("Invalid Bedrock sound sample");
                    }
                    final JsonObject value = element.getAsJsonObject();
                    // An explicit is3D also carries over to the samples that follow
                    defaultPositional = bool(value.get("is3D"), defaultPositional);
                    samples.add(new Sample(
                        string(value.get("name")),
                        scalar(value.get("volume"), 1F),
                        scalar(value.get("pitch"), 1F),
                        integer(value.get("weight"), 1),
                        bool(value.get("stream"), false),
                        defaultPositional,
                        bool(value.get("interruptible"), true),
                        bool(value.get("allow_concurrent_streaming"), true)
                    ));
                }
            }
            return new BedrockSoundEvent(
                category,
                string(event.get("subtitle")),
                scalar(event.get("min_distance"), 0F),
                scalar(event.get("max_distance"), 0F),
                bool(event.get("__use_legacy_max_distance"), false),
                samples
            );
        } catch (final RuntimeException exception) {
            // Gson accessors throw unchecked exceptions on malformed values; they are reported
            // like the other parse failures.
            throw new IOException("Invalid Bedrock sound definition", exception);
        }
    }

    /**
     * random receives the total weight and must return a value in [0, total).
     */
    Selection select(
        final IntUnaryOperator random, final float gain, final float playbackPitch, final boolean forceNonpositional
    ) throws IOException {
        if (!Float.isFinite(gain) || !Float.isFinite(playbackPitch)) {
            throw new IOException("Invalid Bedrock sound playback parameters");
        }
        // Summed in long so large weights cannot wrap before the limit check.
        long total = 0L;
        for (final Sample sample : samples) {
            if (sample.weight < 0) {
                throw new IOException("Negative Bedrock sound sample weight");
            }
            total += sample.weight;
        }
        // No samples, or only zero weights, yields null: nothing to play.
        if (total == 0L) {
            return null;
        }
        if (total > Integer.MAX_VALUE) {
            throw new IOException("Bedrock sound weights exceed the limit");
        }
        // Weights 1 and 3 with a draw of 2 leave 1 after the first and -2 after the second, so the
        // second is chosen; a zero-weight sample can never be chosen.
        int remaining = random.applyAsInt((int) total);
        if (remaining < 0 || remaining >= total) {
            throw new IOException("Invalid Bedrock sound sample draw");
        }
        for (final Sample sample : samples) {
            remaining -= sample.weight;
            if (remaining < 0) {
                // These products may overflow to infinity, which is rejected below.
                final float effectiveGain = gain * sample.volume;
                final float effectivePitch = playbackPitch * sample.pitch;
                if (!Float.isFinite(effectiveGain) || !Float.isFinite(effectivePitch)) {
                    throw new IOException("Bedrock sound playback parameters exceed the limit");
                }
                // forceNonpositional can only turn positional playback off, never on.
                return new Selection(
                    sample,
                    effectiveGain,
                    effectivePitch,
                    sample.positional && !forceNonpositional
                );
            }
        }
        throw new IOException("Invalid Bedrock sound sample weights");
    }

    <T> T group(final Map<String, T> groups, final T fallback) {
        // containsKey is used rather than a null check, so a category mapped to null returns null,
        // not the fallback.
        return groups.containsKey(category) ? groups.get(category) : fallback;
    }

    /**
     * Negative distances, or both zero, give inverse rolloff from 1 to 10000. A positive minimum
     * keeps the caller's rolloff, with 10000 when no maximum is given. Otherwise a zero minimum
     * and positive maximum give linear rolloff, e.g. max_distance 16 becomes LINEAR 0 to 16, with
     * the legacy flag as parentOnly.
     */
    Attenuation attenuation(final Rolloff fallbackRolloff) {
        if (minimumDistance < 0F || maximumDistance < 0F
            || (minimumDistance == 0F && maximumDistance == 0F)) {
            return new Attenuation(Rolloff.INVERSE, 1F, 10_000F, false);
        }
        if (minimumDistance > 0F) {
            return new Attenuation(
                fallbackRolloff,
                minimumDistance,
                maximumDistance > 0F ? maximumDistance : 10_000F,
                false
            );
        }
        return new Attenuation(Rolloff.LINEAR, 0F, maximumDistance, legacyMaximumDistance);
    }

    /**
     * Missing values and non-strings read as empty; strings over 512 characters or containing NUL
     * are rejected.
     */
    private static String string(final JsonElement value) throws IOException {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return "";
        }
        final String text = value.getAsString();
        if (text.length() > 512 || text.indexOf('\0') >= 0) {
            throw new IOException("Invalid Bedrock sound name");
        }
        return text;
    }

    /**
     * Null uses the fallback; booleans map to 1 or 0 and other non-numbers to 0. A number beyond
     * float range becomes infinite and is rejected.
     */
    private static float scalar(final JsonElement value, final float fallback) throws IOException {
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        if (!value.isJsonPrimitive()) {
            return 0F;
        }
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1F : 0F;
        }
        if (!primitive.isNumber()) {
            return 0F;
        }
        final float number = primitive.getAsFloat();
        if (!Float.isFinite(number)) {
            throw new IOException("Non-finite Bedrock sound parameter");
        }
        return number;
    }

    /**
     * Coerced like scalar; in-range numbers are truncated toward zero, so 2.9 gives 2.
     */
    private static int integer(final JsonElement value, final int fallback) throws IOException {
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        if (!value.isJsonPrimitive()) {
            return 0;
        }
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1 : 0;
        }
        if (!primitive.isNumber()) {
            return 0;
        }
        final double number = primitive.getAsDouble();
        if (!Double.isFinite(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IOException("Bedrock sound weight exceeds the limit");
        }
        return (int) number;
    }

    /**
     * Non-empty arrays and objects, non-zero numbers and non-empty strings are true, so the string
     * "false" counts as true.
     */
    private static boolean bool(final JsonElement value, final boolean fallback) {
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        if (value.isJsonArray()) {
            return !value.getAsJsonArray().isEmpty();
        }
        if (value.isJsonObject()) {
            return !value.getAsJsonObject().isEmpty();
        }
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsDouble() != 0D;
        }
        return !primitive.getAsString().isEmpty();
    }

    /**
     * Folds only A to Z in value; lowercase must already be lowercase.
     */
    private static boolean asciiEquals(final String value, final String lowercase) {
        if (value.length() != lowercase.length()) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            final char folded = character >= 'A' && character <= 'Z' ? (char) (character + 32) : character;
            if (folded != lowercase.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * volume and pitch are multipliers; weight is the sample's share in select.
     */
    record Sample(
        String name,
        float volume,
        float pitch,
        int weight,
        boolean stream,
        boolean positional,
        boolean interruptible,
        boolean concurrent
    ) {
    }

    /**
     * volume and pitch are already multiplied by the caller's gain and pitch.
     */
    record Selection(Sample sample, float volume, float pitch, boolean positional) {
    }

    enum Rolloff {
        INVERSE,
        LINEAR
    }

    /**
     * parentOnly carries the definition's legacy max-distance flag.
     */
    record Attenuation(
        Rolloff rolloff,
        float minimum,
        float maximum,
        boolean parentOnly
    ) {
    }
}
