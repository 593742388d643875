/*
 * Holds the animation aliases and the three permitted render flags of one classic skin entry,
 * validates them in the compact constructor and stores them in immutable maps. read(JsonObject)
 * parses an entry's "animations" object and its flag booleans. The package-private overload also
 * reparses a resolved BedrockClassicModel and maps boolean animation flags in its geometry onto
 * fixed player animation aliases, overriding the entry's own aliases. write serializes the result
 * with sorted keys, and resourcePatch merges it into a geometry patch JSON string.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

// Animation aliases and render flags parsed from a classic skin definition.
public record BedrockClassicOptions(
        Map<String, String> animations,
        Map<String, Boolean> rendering
) {
    private static final Set<String> FLAGS = Set.of(
            "enable_attachables",
            "held_item_ignores_lighting",
            "hide_armor"
    );
    /**
     * Alias keys are 1 to 128 letters, digits, underscores, colons, dots or hyphens.
     */
    private static final Pattern ALIAS = Pattern.compile("[a-zA-Z0-9_:.\\-]{1,128}");
    /**
     * Alias targets must start with "animation." or "controller.animation." and continue with 1 to
     * 240 characters from the same set; the constructor also allows an empty target.
     */
    private static final Pattern REFERENCE = Pattern.compile(
            "(?:animation|controller\\.animation)\\.[a-zA-Z0-9_:.\\-]{1,240}"
    );
    public static final BedrockClassicOptions EMPTY = new BedrockClassicOptions(Map.of(), Map.of());

    /**
     * Allows at most 128 aliases and no more render flags than FLAGS holds, each flag key being
     * one of them. Map.copyOf makes both maps immutable and throws NullPointerException on a null
     * key or value.
     */
    public BedrockClassicOptions {
        if (animations.size() > 128 || rendering.size() > FLAGS.size()) {
            throw new IllegalArgumentException("Too many classic skin options");
        }
        for (final var entry : animations.entrySet()) {
            if (!ALIAS.matcher(entry.getKey()).matches()
                    || !entry.getValue().isEmpty() && !REFERENCE.matcher(entry.getValue()).matches()) {
                throw new IllegalArgumentException("Invalid classic skin animation alias");
            }
        }
        if (!FLAGS.containsAll(rendering.keySet())) {
            throw new IllegalArgumentException("Invalid classic skin render flag");
        }
        animations = Map.copyOf(animations);
        rendering = Map.copyOf(rendering);
    }

    public static BedrockClassicOptions read(final JsonObject descriptor) throws IOException {
        try {
            final Map<String, String> animations = new LinkedHashMap<>();
            // A non-object "animations" value makes getAsJsonObject throw ClassCastException,
            // which the catch reports as invalid options.
            if (descriptor.has("animations")) {
                for (final var entry : descriptor.getAsJsonObject("animations").entrySet()) {
                    // Only JSON strings are accepted; getAsString on its own would also convert
                    // numbers and booleans.
                    if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                        throw new IOException("The skin animation alias must name an animation");
                    }
                    animations.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            final Map<String, Boolean> rendering = new LinkedHashMap<>();
            // Only the three known flags are read; any other top-level keys of the entry are
            // ignored rather than rejected.
            for (final String flag : FLAGS) {
                if (!descriptor.has(flag)) continue;
                if (!descriptor.get(flag).isJsonPrimitive()
                        || !descriptor.get(flag).getAsJsonPrimitive().isBoolean()) {
                    throw new IOException("The skin render flag must be a boolean");
                }
                rendering.put(flag, descriptor.get(flag).getAsBoolean());
            }
            // The constructor's IllegalArgumentException is unchecked, so a bad alias or count
            // also comes out as an IOException.
            return new BedrockClassicOptions(animations, rendering);
        } catch (final RuntimeException e) {
            throw new IOException("The classic skin options are invalid", e);
        }
    }

    static BedrockClassicOptions read(
            final JsonObject descriptor,
            final BedrockClassicModel model
    ) throws IOException {
        // The entry-level parse runs first, so a malformed entry fails even when no model is
        // given.
        final BedrockClassicOptions options = read(descriptor);
        if (model == null) {
            return options;
        }
        final JsonObject selected;
        try {
            // Takes the first entry of the "minecraft:geometry" array, which is the only entry in
            // documents built by BedrockClassicModel.read.
            selected = JsonParser.parseString(model.geometry()).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } catch (final RuntimeException e) {
            throw new IOException("The resolved skin geometry is invalid", e);
        }

        // Copied because options.animations() is immutable. Later put calls overwrite earlier ones
        // for the same alias, so the order of the checks sets priority. With animationArmsDown and
        // animationSingleArmAnimation both true, move.arms ends as the single-arm animation.
        // animationUpsideDown replaces any move.legs set by the leg flags, and every geometry flag
        // overwrites an entry alias of the same name.
        final Map<String, String> animations = new LinkedHashMap<>(options.animations());
        // Geometry animation flags replace the matching player animations.
        if (geometryFlag(selected, "animationArmsDown")) {
            animations.put("move.arms", "animation.player.move.arms.stationary");
        }
        if (geometryFlag(selected, "animationArmsOutFront")) {
            animations.put("move.arms", "animation.player.move.arms.zombie");
            animations.put("riding.arms", "animation.player.riding.arms.zombie");
            animations.put("holding", "animation.player.holding.zombie");
        }
        if (geometryFlag(selected, "animationInvertedCrouch")) {
            animations.put("sneaking", "animation.player.move.sneaking.inverted");
        }
        if (geometryFlag(selected, "animationStatueOfLibertyArms")) {
            animations.put("move.arms", "animation.player.move.arms.statue_of_liberty");
        }
        if (geometryFlag(selected, "animationSingleArmAnimation")) {
            animations.put("move.arms", "animation.player.move.arms.single");
        }
        if (geometryFlag(selected, "animationNoHeadBob")) {
            animations.put("bob", "animation.player.bob.stationary");
        }
        if (geometryFlag(selected, "animationSingleLegAnimation")) {
            animations.put("move.legs", "animation.player.move.legs.single");
            animations.put("swimming.legs", "animation.player.swim.legs.single");
        }
        if (geometryFlag(selected, "animationStationaryLegs")) {
            animations.put("move.legs", "animation.player.move.legs.stationary");
            animations.put("swimming.legs", "animation.player.swim.legs.stationary");
        }
        if (geometryFlag(selected, "animationUpsideDown")) {
            animations.put("humanoid_base_pose", "animation.player.base_pose.upside_down");
            animations.put("look_at_target", "animation.player.look_at_target.inverted");
            animations.put("look_at_target_ui", "animation.player.look_at_target.inverted");
            animations.put("move.legs", "animation.player.move.legs.inverted");
        }
        // Revalidated because the flags can add new keys past the 128 limit, for example 127 entry
        // aliases plus "bob".
        try {
            return new BedrockClassicOptions(animations, options.rendering());
        } catch (final IllegalArgumentException e) {
            throw new IOException("The assembled classic skin options are invalid", e);
        }
    }

    /**
     * An absent flag counts as false; a present non-boolean, including the string "true", is an
     * error rather than false.
     */
    private static boolean geometryFlag(final JsonObject geometry, final String key) throws IOException {
        if (!geometry.has(key)) {
            return false;
        }
        if (!geometry.get(key).isJsonPrimitive() || !geometry.get(key).getAsJsonPrimitive().isBoolean()) {
            throw new IOException("The skin geometry animation flag must be a boolean");
        }
        return geometry.get(key).getAsBoolean();
    }

    public JsonObject write() {
        final JsonObject json = new JsonObject();
        if (!animations.isEmpty()) {
            final JsonObject aliases = new JsonObject();
            // Map.copyOf gives no defined iteration order, so keys are sorted to make the output
            // the same on every run.
            animations.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> aliases.addProperty(entry.getKey(), entry.getValue()));
            json.add("animations", aliases);
        }
        // Flags are written as top-level members beside "animations", which is where read looks
        // for them.
        rendering.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> json.addProperty(entry.getKey(), entry.getValue()));
        return json;
    }

    public String resourcePatch(final String geometryPatch) {
        // Parses the given JSON object string and overlays the members from write().
        // JsonObject.add replaces an existing member of the same name, so an "animations" member
        // or a flag already in the patch is overwritten. A malformed patch, or one that is not an
        // object, throws an unchecked Gson exception.
        final JsonObject patch = JsonParser.parseString(geometryPatch).getAsJsonObject();
        write().entrySet().forEach(entry -> patch.add(entry.getKey(), entry.getValue()));
        return patch.toString();
    }
}
