/*
 * Finds the equipped persona cape for a character slot, produces its tinted texture, and grafts
 * the bones of a separate cape model onto an already equipped skeleton. references picks the
 * cape's catalog entry so its pack can be fetched. read then finds the single cape texture and
 * recipe among the loaded packs. bind shifts the bones under the cape bone by the gap between the
 * equipped and authored body pivots, rescales their UVs to the real image, and adds them to the
 * equipped map it is given.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

/**
 * Holds the cape's pack id, its texture, the one recipe selected for the slot, and the slot, which
 * image() needs for tinting.
 */
record BedrockPersonaCape(
    String packId,
    BedrockPersonaSources.Texture texture,
    JsonObject recipe,
    BedrockCharacterProfiles.Slot slot
) {
    /**
     * Returns an empty list when no piece id matches a persona_capes entry. A piece id that
     * matches two cape entries, or two piece ids that each match one, raises IOException instead
     * of picking one.
     */
    static List<BedrockPersonaAssets.Reference> references(final BedrockCharacterProfiles.Slot slot, final List<BedrockCharacterProfiles.WardrobeItem> catalog) throws IOException {
        final List<BedrockPersonaAssets.Reference> references = new ArrayList<>();
        for (final String id : slot.pieceIds()) {
            final List<BedrockCharacterProfiles.WardrobeItem> matches = catalog.stream()
                .filter(candidate -> "persona_capes".equals(candidate.type()) && candidate.matches(id))
                .toList();
            if (matches.size() > 1) throw new IOException("The equipped cape catalog entry is ambiguous");
            if (!matches.isEmpty()) {
                references.add(BedrockPersonaAssets.Reference.from(matches.getFirst()));
            }
        }
        if (references.size() > 1) throw new IOException("The character has more than one equipped cape");
        return List.copyOf(references);
    }

    /**
     * Returns null when no pack holds a cape texture for the slot. Packs whose metadata declares
     * no persona_capes piece are skipped before any texture is read.
     */
    static BedrockPersonaCape read(final BedrockCharacterProfiles.Slot slot, final Map<String, BedrockMarketplaceAssets.Pack> packs) throws IOException {
        BedrockPersonaCape cape = null;
        for (final BedrockMarketplaceAssets.Pack pack : packs.values()) {
            if (BedrockPersonaSources.metadata(pack).stream().noneMatch(metadata -> "persona_capes".equals(metadata.get("piece_type").getAsString()))) continue;

            final List<BedrockPersonaSources.Texture> textures = BedrockPersonaSources.read(pack, source -> BedrockPersonaProfile.matches(source, slot)).stream()
                .filter(texture -> "persona_capes".equals(texture.metadata().get("piece_type").getAsString()))
                .toList();
            if (textures.isEmpty()) continue;

            final List<JsonObject> recipes = BedrockPersonaProfile.recipes(pack, slot);
            // A second pack with a cape texture, or a pack with several textures or with zero or
            // several recipes, is rejected; the cape != null check is what keeps the result unique
            // across packs.
            if (cape != null || recipes.size() != 1 || textures.size() != 1) throw new IOException("The equipped cape assets are ambiguous");
            cape = new BedrockPersonaCape(pack.id(), textures.getFirst(), recipes.getFirst(), slot);
        }
        return cape;
    }

    BufferedImage image() throws IOException {
        // Passes 0 as the last palette argument, where BedrockPersonaFace passes the character's
        // skin color.
        return BedrockPersonaTint.apply(texture, BedrockPersonaTint.palette(texture, slot, recipe, 0));
    }

    /**
     * Requires equipped to hold a body bone and every parent the cape bones name; x, y and
     * atlasSize go to mapUvs to place this texture in the atlas.
     */
    void bind(final Map<String, JsonObject> equipped, final JsonObject capeModel, final int x, final int y, final int atlasSize) throws IOException {
        if (capeModel == null) throw new IOException("The licensed game package has no cape model");
        if (texture.frames() != 1) throw new IOException("The cape needs animated texture assembly");

        // The resolver hands back capeModel for any requested name, and only the first geometry of
        // the normalized result is used.
        final BedrockClassicModel normalized = BedrockClassicModel.read("{}", "geometry.cape", name -> capeModel);
        final JsonObject model = JsonParser.parseString(normalized.geometry()).getAsJsonObject()
            .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        // Bone order from the model is kept and matters: a bone attaches only if its parent is
        // already in equipped, so a child listed before its cape-side parent fails.
        final Map<String, JsonObject> source = new LinkedHashMap<>();
        for (final JsonElement element : model.getAsJsonArray("bones")) {
            final JsonObject bone = BedrockPersonaGeometry.canonical(element.getAsJsonObject());
            source.put(bone.get("name").getAsString(), bone);
        }
        final JsonObject authoredBody = source.get("body");
        final JsonObject body = equipped.get("body");
        if (authoredBody == null || body == null || !source.containsKey("cape")) throw new IOException("The cape model has no body attachment");

        final float[] offset = new float[3];
        // A missing pivot counts as 0. Example: equipped body pivot (0, 24, 0) and authored body
        // pivot (0, 24, -2) give offset (0, 0, 2).
        for (int axis = 0; axis < 3; axis++) offset[axis] = pivot(body, axis) - pivot(authoredBody, axis);
        final JsonObject description = model.getAsJsonObject("description");
        // Maps declared texture size to real size, e.g. a 128x64 image with texture_width 64 and
        // texture_height 32 gives scaleU 2 and scaleV 2.
        final float scaleU = (float) texture.image().getWidth() / description.get("texture_width").getAsInt();
        final float scaleV = (float) texture.image().getHeight() / description.get("texture_height").getAsInt();
        for (final JsonObject bone : source.values()) {
            // Only bones that descend from the cape bone are attached
            String ancestor = bone.get("name").getAsString();
            // Walks parent links until it reaches cape or a name that is not a bone of this model;
            // a bone without a parent ends at the empty name. The cape bone itself passes, while
            // body and unrelated bones are skipped.
            while (!ancestor.equals("cape") && source.containsKey(ancestor)) {
                final JsonElement parent = source.get(ancestor).get("parent");
                ancestor = parent == null ? "" : parent.getAsString();
            }
            if (!ancestor.equals("cape")) continue;

            final String name = bone.get("name").getAsString();
            if (equipped.containsKey(name)) throw new IOException("The cape conflicts with an equipped bone");
            if (!bone.has("parent") || !equipped.containsKey(bone.get("parent").getAsString())) {
                throw new IOException("The cape has an unavailable parent bone");
            }
            // Every stored position gets the same offset, so pivots, locators, mesh vertices and
            // cubes stay aligned.
            translate(bone.getAsJsonArray("pivot"), offset);
            if (bone.has("locators")) {
                for (final Map.Entry<String, JsonElement> locator : bone.getAsJsonObject("locators").entrySet()) {
                    final JsonElement value = locator.getValue();
                    // A locator is either a bare position or an object with an offset array; a
                    // missing offset is ignored by translate.
                    translate(value.isJsonArray() ? value.getAsJsonArray() : value.getAsJsonObject().getAsJsonArray("offset"), offset);
                }
            }
            if (bone.has("poly_mesh")) {
                for (final JsonElement position : bone.getAsJsonObject("poly_mesh").getAsJsonArray("positions")) translate(position.getAsJsonArray(), offset);
            }
            if (bone.has("cubes")) {
                for (final JsonElement element : bone.getAsJsonArray("cubes")) {
                    final JsonObject cube = element.getAsJsonObject();
                    translate(cube.getAsJsonArray("origin"), offset);
                    translate(cube.getAsJsonArray("pivot"), offset);
                    // UVs are scaled here, before mapUvs, which receives the real image size
                    // rather than the declared one.
                    scaleCubeUvs(cube, bone, scaleU, scaleV);
                }
            }
            BedrockPersonaGeometry.mapUvs(bone, texture.image().getWidth(), texture.image().getHeight(), x, y, atlasSize);
            equipped.put(name, bone);
        }
    }

    private static float pivot(final JsonObject bone, final int axis) {
        return bone.has("pivot") ? bone.getAsJsonArray("pivot").get(axis).getAsFloat() : 0;
    }

    /**
     * Shifts the array in place; null is ignored, and any length other than three is an error.
     */
    private static void translate(final JsonArray position, final float[] offset) throws IOException {
        if (position == null) return;
        if (position.size() != 3) throw new IOException("The cape model has an invalid position");

        for (int axis = 0; axis < 3; axis++) {
            position.set(axis, new JsonPrimitive(position.get(axis).getAsFloat() + offset[axis]));
        }
    }

    /**
     * Box UVs are first expanded into per-face UVs, then every face's uv and uv_size are
     * multiplied by the scales; a cube without uv is left unchanged.
     */
    private static void scaleCubeUvs(final JsonObject cube, final JsonObject bone, final float scaleU, final float scaleV) throws IOException {
        if (!cube.has("uv")) return;
        if (cube.get("uv").isJsonArray()) {
            final JsonArray size = cube.getAsJsonArray("size");
            final JsonArray uv = cube.getAsJsonArray("uv");
            if (size.size() != 3 || uv.size() != 2) throw new IOException("The cape cube has invalid UV coordinates");

            // The cube's own mirror flag wins; otherwise the bone's flag applies, and the default
            // is false.
            final boolean mirror = cube.has("mirror") ? cube.get("mirror").getAsBoolean() :
                bone.has("mirror") && bone.get("mirror").getAsBoolean();
            final UVMap box = UVMap.fromBoxUV(
                new Position3V(size.get(0).getAsFloat(), size.get(1).getAsFloat(), size.get(2).getAsFloat()),
                new Float[]{uv.get(0).getAsFloat(), uv.get(1).getAsFloat()},
                mirror
            );
            final JsonObject faces = new JsonObject();
            for (final Direction direction : Direction.values()) {
                final Float[] face = box.getUvMap().get(direction);
                // UP takes u from index 2, and both UP and DOWN take v from index 3, so their
                // uv_size comes out negative. Example: face [4, 0, 8, 4] on UP gives uv (8, 4) and
                // uv_size (-4, -4), and on NORTH it gives uv (4, 0) and uv_size (4, 4).
                final boolean flipU = direction == Direction.UP;
                final boolean flipV = direction == Direction.UP || direction == Direction.DOWN;
                final float u = flipU ? face[2] : face[0];
                final float v = flipV ? face[3] : face[1];
                final JsonObject mapped = new JsonObject();
                mapped.add("uv", pair(u, v));
                mapped.add("uv_size", pair(
                    (flipU ? face[0] : face[2]) - u,
                    (flipV ? face[1] : face[3]) - v
                ));
                faces.add(direction.name().toLowerCase(Locale.ROOT), mapped);
            }
            // Replaces the box array, so the loop below handles both forms the same way.
            cube.add("uv", faces);
        }

        for (final Map.Entry<String, JsonElement> entry : cube.getAsJsonObject("uv").entrySet()) {
            for (final String field : List.of("uv", "uv_size")) {
                final JsonArray value = entry.getValue().getAsJsonObject().getAsJsonArray(field);
                if (value == null || value.size() != 2) throw new IOException("The cape cube has invalid face UV coordinates");

                value.set(0, new JsonPrimitive(value.get(0).getAsFloat() * scaleU));
                value.set(1, new JsonPrimitive(value.get(1).getAsFloat() * scaleV));
            }
        }
    }

    private static JsonArray pair(final float u, final float v) {
        final JsonArray pair = new JsonArray();
        pair.add(u);
        pair.add(v);
        return pair;
    }
}
