/*
 * Extracts named locator points from Bedrock geometry JSON and turns them into bone-relative
 * transforms. read and nativeOffsets first resolve one model definition by identifier, either from
 * a "minecraft:geometry" array matched on description.identifier or from a top-level key with that
 * name. model and nativeOffsets then walk each bone's locators map, where each entry is either a
 * bare three-number array or an object holding offset and optional rotation. Every vector passes
 * through vector, which bounds the coordinates, and every result map is size-capped and rejects
 * duplicate names across bones. transform later composes a Locator with its parent bone matrix,
 * optionally stripping the inherited scale.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Reads Bedrock model locators.
final class BedrockModelLocators {
    private BedrockModelLocators() {
    }

    /// Returns bounded locators for the requested Bedrock model identifier.
    static Map<String, Locator> read(final JsonObject geometry, final String identifier) {
        final JsonObject definition = definition(geometry, identifier);
        // Only the array-based "minecraft:geometry" layout gets locator rotations; a definition
        // found under a top-level identifier key is read with every rotation left at zero.
        return definition == null ? Map.of() : model(definition, geometry.has("minecraft:geometry"));
    }

    /**
     * Returns null when nothing matches; an array entry without a description object or identifier
     * throws instead of being skipped.
     */
    private static JsonObject definition(final JsonObject geometry, final String identifier) {
        if (geometry.has("minecraft:geometry")) {
            for (final JsonElement element : geometry.getAsJsonArray("minecraft:geometry")) {
                final JsonObject candidate = element.getAsJsonObject();
                // The first entry whose identifier matches wins, so later entries with the same
                // identifier are never read.
                if (identifier.equals(candidate.getAsJsonObject("description").get("identifier").getAsString())) {
                    return candidate;
                }
            }
        } else if (geometry.has(identifier)) {
            return geometry.getAsJsonObject(identifier);
        }
        return null;
    }

    /// Reads the original Bedrock locator coordinates before the legacy model is mirrored.
    static Map<String, BedrockBoneAnimation.Vector> nativeOffsets(final JsonObject geometry, final String identifier) {
        final JsonObject definition = definition(geometry, identifier);
        return definition == null ? Map.of() : nativeOffsets(definition);
    }

    /// Reads the original Bedrock locator coordinates from a model definition.
    static Map<String, BedrockBoneAnimation.Vector> nativeOffsets(final JsonObject model) {
        final Map<String, BedrockBoneAnimation.Vector> offsets = new LinkedHashMap<>();
        if (!model.has("bones")) {
            return Map.of();
        }
        for (final JsonElement boneElement : model.getAsJsonArray("bones")) {
            final JsonObject bone = boneElement.getAsJsonObject();
            if (!bone.has("locators")) {
                continue;
            }
            for (final Map.Entry<String, JsonElement> entry : bone.getAsJsonObject("locators").entrySet()) {
                final JsonElement source = entry.getValue();
                // Unlike model, offsets stay exactly as written, with no pivot subtraction and no
                // Y flip.
                final Vector3f offset = vector(source.isJsonObject() ? source.getAsJsonObject().get("offset") : source);
                // Thanks to short-circuiting, putIfAbsent runs only after both limits pass: a name
                // over 512 characters, a 4097th locator, or a name already seen on any bone
                // rejects the whole model.
                if (entry.getKey().length() > 512 || offsets.size() >= 4096
                    || offsets.putIfAbsent(entry.getKey(), new BedrockBoneAnimation.Vector(offset.x, offset.y, offset.z)) != null) {
                    throw new IllegalArgumentException("Invalid or ambiguous model locator");
                }
            }
        }
        // Map.copyOf gives an immutable map whose iteration order is unspecified, so the
        // LinkedHashMap's insertion order is not passed on.
        return Map.copyOf(offsets);
    }

    /// Reads every declared locator from one Bedrock model definition.
    static Map<String, Locator> model(final JsonObject model) {
        // The single-argument form always reads object-form rotations.
        return model(model, true);
    }

    static Map<String, Locator> model(final JsonObject model, final boolean hasRotationLocators) {
        final Map<String, Locator> locators = new LinkedHashMap<>();
        if (!model.has("bones")) {
            return Map.of();
        }
        for (final JsonElement boneElement : model.getAsJsonArray("bones")) {
            final JsonObject bone = boneElement.getAsJsonObject();
            if (!bone.has("locators")) {
                continue;
            }
            // Each bone with locators must carry a string name; a missing pivot reads as the zero
            // vector.
            final String parent = bone.get("name").getAsString();
            final Vector3f pivot = vector(bone.get("pivot"));
            for (final Map.Entry<String, JsonElement> entry : bone.getAsJsonObject("locators").entrySet()) {
                final JsonElement source = entry.getValue();
                // Only the object form can carry rotation and ignore_inherited_scale; a bare array
                // gives zero rotation and false.
                final JsonObject object = source.isJsonObject() ? source.getAsJsonObject() : null;
                final Vector3f offset = vector(object == null ? source : object.get("offset"));
                // Offsets become pivot-relative with Y negated: an offset of [2, 10, 0] on a bone
                // pivoted at [0, 8, 0] gives (2, -2, 0).
                offset.sub(pivot).mul(1f, -1f, 1f);
                // When rotations are disallowed, vector(null) yields zero degrees on each axis.
                final Vector3f rotation = vector(hasRotationLocators && object != null ? object.get("rotation") : null);
                final boolean ignoreInheritedScale = object != null && object.has("ignore_inherited_scale")
                    && object.get("ignore_inherited_scale").getAsBoolean();
                // Same limits as nativeOffsets: names up to 512 characters, at most 4096 locators,
                // and names unique across all bones.
                if (entry.getKey().length() > 512 || locators.size() >= 4096
                    || locators.putIfAbsent(entry.getKey(), new Locator(
                        parent, offset.x, offset.y, offset.z, rotation.x, rotation.y, rotation.z, ignoreInheritedScale)) != null) {
                    throw new IllegalArgumentException("Invalid or ambiguous model locator");
                }
            }
        }
        return Map.copyOf(locators);
    }

    /**
     * Null or JSON null means the zero vector; anything else must be an array of exactly three
     * numbers, or an IllegalArgumentException is thrown.
     */
    private static Vector3f vector(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new Vector3f();
        }
        if (!element.isJsonArray() || element.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("Invalid model locator vector");
        }
        final JsonArray values = element.getAsJsonArray();
        final var output = new org.joml.Vector3f(
            values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
        // Each component must be finite and at most 100000 in absolute value, so [0, 200000, 0] is
        // rejected.
        if (!output.isFinite() || Math.max(Math.max(Math.abs(output.x), Math.abs(output.y)), Math.abs(output.z)) > 100_000f) {
            throw new IllegalArgumentException("Model locator exceeds coordinate limits");
        }
        return output;
    }

    /// Composes a parent bone matrix with a locator transform in Bedrock space.
    static Matrix4f transform(final Matrix4f parent, final Locator locator) {
        // The offset is applied in the parent's space before the rotation; rotateZYX takes Z, Y, X
        // angles, converted here from the locator's degrees.
        final Matrix4f matrix = new Matrix4f(parent)
            .translate(locator.x(), locator.y(), locator.z())
            .rotateZYX(
                (float) Math.toRadians(locator.rotationZ()),
                (float) Math.toRadians(locator.rotationY()),
                (float) Math.toRadians(locator.rotationX())
            );
        if (!locator.ignoreScale()) {
            return matrix;
        }
        // Each run is the length of one basis vector of the 3x3 block: a parent scaled by 2 on X
        // gives xRun 2, so xScale 0.5 restores unit length.
        final float xRun = length(matrix.m00(), matrix.m01(), matrix.m02());
        final float yRun = length(matrix.m10(), matrix.m11(), matrix.m12());
        final float zRun = length(matrix.m20(), matrix.m21(), matrix.m22());
        // A collapsed axis cannot be normalized, so the method returns null instead of a matrix.
        if (xRun == 0f || yRun == 0f || zRun == 0f) {
            return null;
        }
        final float xScale = 1f / xRun;
        final float yScale = 1f / yRun;
        final float zScale = 1f / zRun;
        // Normalize each basis row to remove the inherited scale.
        return matrix.m00(matrix.m00() * xScale).m01(matrix.m01() * xScale).m02(matrix.m02() * xScale)
            .m10(matrix.m10() * yScale).m11(matrix.m11() * yScale).m12(matrix.m12() * yScale)
            .m20(matrix.m20() * zScale).m21(matrix.m21() * zScale).m22(matrix.m22() * zScale);
    }

    private static float length(final float x, final float y, final float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Coordinates are pivot-relative with Y flipped, rotations are in degrees, and bone names the
     * parent bone that declared the locator.
     */
    record Locator(String bone, float x, float y, float z, float rotationX, float rotationY, float rotationZ, boolean ignoreScale) {
    }
}
