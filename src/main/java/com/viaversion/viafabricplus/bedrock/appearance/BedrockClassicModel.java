/*
 * Parses a classic-skin geometry document, picks the one geometry whose description identifier
 * matches the requested name, and checks it against size, numeric, bone-count, cube-count and
 * hierarchy limits. Documents with a "minecraft:geometry" array are searched directly. Other
 * documents, and arrays with no match, go through BedrockLegacyGeometry together with the caller's
 * ModelSource. The accepted geometry is rewrapped in a single-entry 1.12.0 document, which must
 * decode to exactly one BedrockGeometryModel. Any Gson or runtime failure along the way surfaces
 * as an IOException, and resourcePatch emits the binding that names the chosen identifier.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

// One validated geometry selected from a classic-skin geometry document.
public record BedrockClassicModel(String geometry, String identifier) {
    /**
     * Accepts "geometry." followed by 1 to 128 letters, digits, underscores, dots, apostrophes or
     * hyphens. matches() requires the whole string to fit, so "geometry." alone, or any name
     * containing a space, is rejected.
     */
    static final Pattern IDENTIFIER = Pattern.compile("geometry\\.[a-zA-Z0-9_.'-]{1,128}");

    /**
     * Resolves a referenced geometry for the legacy reader; the two-argument read supplies a
     * source that returns null for every reference.
     */
    @FunctionalInterface
    public interface ModelSource {
        JsonObject find(String reference) throws IOException;
    }

    /**
     * Reads with a source that resolves nothing, so only geometry present in the given document
     * can be used.
     */
    public static BedrockClassicModel read(
            final String json,
            final String identifier
    ) throws IOException {
        return read(json, identifier, ignored -> null);
    }

    public static BedrockClassicModel read(
            final String json,
            final String identifier,
            final ModelSource loader
    ) throws IOException {
        // The 1048576 limit counts the chars of the raw text and is checked before parsing, so
        // oversized input is never built into a tree.
        if (json.length() > 1048576
                || !IDENTIFIER.matcher(identifier).matches()) {
            throw new IOException("The classic skin geometry is too large or has an invalid name");
        }

        try {
            // A top level that is not an object makes getAsJsonObject throw IllegalStateException,
            // which the catch below turns into an IOException.
            final JsonObject document = JsonParser.parseString(json).getAsJsonObject();
            JsonObject selected = null;
            if (document.has("minecraft:geometry")) {
                for (final JsonElement element : document.getAsJsonArray("minecraft:geometry")) {
                    final JsonObject candidate = element.getAsJsonObject();
                    // A candidate lacking description or identifier throws here and fails the
                    // whole read rather than being skipped.
                    final String candidateIdentifier = candidate.getAsJsonObject("description")
                            .get("identifier").getAsString();
                    if (identifier.equals(candidateIdentifier)) {
                        // Two entries with the same identifier are rejected instead of taking the
                        // first, so the result cannot depend on array order.
                        if (selected != null) {
                            throw new IOException("The skin geometry name is ambiguous");
                        }
                        // Copied because the bone loop below removes null parent keys; the copy
                        // leaves the parsed document unchanged.
                        selected = candidate.deepCopy();
                    }
                }
                if (selected == null) {
                    // With the array present but no match, the legacy reader gets an empty object
                    // rather than this document.
                    selected = BedrockLegacyGeometry.read(new JsonObject(), identifier, loader);
                }
            } else {
                // Documents without a geometry array are read in the legacy format.
                selected = BedrockLegacyGeometry.read(document, identifier, loader);
            }
            if (selected == null) {
                throw new IOException("The pack is missing the selected skin geometry");
            }
            final JsonObject description = selected.getAsJsonObject("description");
            for (final String key : new String[]{"texture_width", "texture_height"}) {
                // A missing key makes get return null and getAsInt throw, so both sizes are
                // required; for example 64 and 32 pass, while 0 or 2048 fail.
                final int value = description.get(key).getAsInt();
                if (value < 1 || value > 1024) {
                    throw new IOException("The skin geometry texture size is invalid");
                }
            }

            // Reject excessive nesting and non-finite or out-of-range numbers.
            validateNumbers(selected, 0);

            final JsonArray bones = selected.getAsJsonArray("bones");
            // getAsJsonArray returns null for a missing key, so a geometry without bones is
            // rejected with the same message as one with 257 or more bones.
            if (bones == null || bones.size() > 256) {
                throw new IOException("The skin geometry has too many bones");
            }
            // Maps each bone name to its parent name, with "" marking a root; the empty string can
            // serve as the marker because blank names are refused.
            final Map<String, String> parents = new HashMap<>();
            int cubes = 0;
            for (final JsonElement element : bones) {
                final JsonObject bone = element.getAsJsonObject();
                // A JSON null parent is treated as no parent; left in place, getAsString below
                // would throw.
                if (bone.has("parent") && bone.get("parent").isJsonNull()) {
                    bone.remove("parent");
                }
                final String name = bone.get("name").getAsString();
                // putIfAbsent returns the earlier value when the name was already seen, so
                // duplicates are detected in the same step as insertion.
                if (name.isBlank() || parents.putIfAbsent(
                        name,
                        bone.has("parent") ? bone.get("parent").getAsString() : ""
                ) != null) {
                    throw new IOException("The skin geometry has a duplicate or empty bone name");
                }
                if (bone.has("cubes")) {
                    // Cubes are totalled across all bones, so the 2048 cap applies to the whole
                    // geometry, not to each bone.
                    cubes += bone.getAsJsonArray("cubes").size();
                    if (cubes > 2048) {
                        throw new IOException("The skin geometry has too many cubes");
                    }
                }
            }
            // Walks each bone up to a root: visited catches cycles and containsKey catches parents
            // that name no bone. For A→B and B→A, starting at A adds A, then B, then fails when
            // re-adding A. With at most 256 bones, no walk exceeds 256 steps.
            for (final String name : parents.keySet()) {
                final HashSet<String> visited = new HashSet<>();
                String parent = name;
                while (!parent.isEmpty()) {
                    if (!visited.add(parent) || !parents.containsKey(parent)) {
                        throw new IOException("The skin geometry has an invalid bone hierarchy");
                    }
                    parent = parents.get(parent);
                }
            }

            final JsonArray models = new JsonArray();
            models.add(selected);
            final JsonObject normalized = new JsonObject();
            normalized.addProperty("format_version", "1.12.0");
            normalized.add("minecraft:geometry", models);
            // Re-checked after serialization, since the wrapper is new text built from the
            // selected tree rather than the length-checked input string.
            final String geometry = normalized.toString();
            if (geometry.length() > 1048576) {
                throw new IOException("The assembled skin geometry is too large");
            }
            // The decoder must yield exactly one model; any other count fails the read.
            if (BedrockGeometryModel.fromJson(geometry).size() != 1) {
                throw new IOException("The skin geometry could not be decoded");
            }
            return new BedrockClassicModel(geometry, identifier);
        } catch (final RuntimeException e) {
            throw new IOException("The classic skin geometry is invalid", e);
        }
    }

    private static void validateNumbers(
            final JsonElement element,
            final int depth
    ) throws IOException {
        // The root is depth 0 and each object or array level adds one, so 33 nested levels pass
        // and the 34th throws, which also bounds the recursion.
        if (depth > 32) throw new IOException("The skin geometry is nested too deeply");
        if (element.isJsonObject()) {
            for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                validateNumbers(entry.getValue(), depth + 1);
            }
        } else if (element.isJsonArray()) {
            for (final JsonElement value : element.getAsJsonArray()) {
                validateNumbers(value, depth + 1);
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            // A value such as 1e400 parses to infinity and is rejected, as is any magnitude above
            // 32768; strings, booleans and nulls are not checked.
            final double value = element.getAsDouble();
            if (!Double.isFinite(value) || Math.abs(value) > 32768.0D) {
                throw new IOException("The skin geometry contains an invalid coordinate");
            }
        }
    }

    /**
     * Produces {"geometry":{"default":<identifier>}}, binding the default geometry slot to the
     * selected identifier.
     */
    public String resourcePatch() {
        final JsonObject bindings = new JsonObject();
        final JsonObject patch = new JsonObject();
        bindings.addProperty("default", identifier);
        patch.add("geometry", bindings);
        return patch.toString();
    }
}
