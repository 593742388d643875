/*
 * Builds the final Persona model: the face is composed first, then animated surfaces are regrouped
 * into one atlas per animation type. Type 2 uses 32 px frames and type 3 uses 128 px frames. Two
 * inputs feed the atlases: animations already on the composed model, whose standalone geometry
 * models are pulled out of the list, and animated pack assets, which are tinted once per equipped
 * recipe. Each atlas then gets a new model built from the body's bones with remapped UVs and bound
 * in the resource patch, plus one combined animation strip. Type 1 animations pass through
 * unchanged.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.protocol.model.SkinData;

/// Assembles the Persona face, then appends animated atlases and their geometry.
final class BedrockPersonaAssembler {
    private BedrockPersonaAssembler() {
    }

    static BedrockPersonaModel.Converted assemble(
        final BedrockPersonaModel.Converted preview,
        final BedrockCharacterProfiles.Slot slot,
        final Map<String, BedrockMarketplaceAssets.Pack> packs
    ) throws IOException {
        // With no packs, the preview is returned as is and face assembly is skipped.
        if (packs.isEmpty()) return preview;
        final var skinColor = BedrockPersonaTint.skinColor(slot, packs);
        final var composed = BedrockPersonaFace.assemble(preview, slot, packs);
        final var geometry = JsonParser.parseString(composed.geometry()).getAsJsonObject();
        final var models = geometry.getAsJsonArray("minecraft:geometry");
        final var patch = JsonParser.parseString(composed.resourcePatch()).getAsJsonObject();
        final var bindings = patch.getAsJsonObject("geometry");
        final Map<Integer, BedrockPersonaAnimationAtlas> atlases = new LinkedHashMap<>();
        final List<Surface> surfaces = new ArrayList<>();
        final List<SkinData.AnimationData> animations = new ArrayList<>();
        for (final var animation : composed.animations()) {
            if (animation.type() == 1) {
                animations.add(animation);
                continue;
            }
            final var type = animation.type();
            // The frame height follows the type: 128 for type 3, 32 for any other non-1 type.
            final var size = type == 3 ? 128 : 32;
            final var binding = binding(type);
            final var identifier = bindings.get(binding).getAsString();
            JsonObject model = null;
            // The search runs backwards so that removing by index cannot shift entries still to be
            // visited. When identifiers repeat, the last matching model is taken. Removing it
            // keeps the old standalone model from staying next to the rebuilt atlas model.
            for (int index = models.size() - 1; index >= 0; index--) {
                final var candidate = models.get(index).getAsJsonObject();
                if (candidate.getAsJsonObject("description").get("identifier").getAsString().equals(identifier)) {
                    model = candidate;
                    models.remove(index);
                    break;
                }
            }
            if (model == null)
                throw new IOException("An animated persona texture is missing its model");
            final var atlas = atlases.computeIfAbsent(type, ignored -> new BedrockPersonaAnimationAtlas(size));
            final var tile = atlas.add(identifier, animation.image(), (int) animation.frames());
            // Existing surfaces use side mask 3, the same value side() gives a recipe without an
            // id. replacesStatic is false, so matching body bones keep their static geometry.
            surfaces.add(new Surface(model, tile, type, 3, false));
        }
        for (final var pack : packs.values()) {
            final var geometries = BedrockPersonaSources.geometries(pack);
            final var equipped = BedrockPersonaProfile.recipes(pack, slot);
            // When nothing is equipped, one empty recipe is used; side() gives 3 for it, so each
            // asset is still considered once.
            final var recipes = equipped.isEmpty() ? List.of(new JsonObject()) : equipped;
            for (final var asset : BedrockPersonaSources.read(pack, source -> source.has("geometry")
                && source.has("animated")
                && source.get("animated").getAsBoolean()
                && BedrockPersonaProfile.matches(source, slot)
                && recipes.stream().anyMatch(recipe -> BedrockPersonaGeometry.includes(source, side(recipe))))) {
                for (final var recipe : recipes) {
                    final var source = asset.source();
                    final var sideMask = side(recipe);
                    if (!BedrockPersonaGeometry.includes(source, sideMask)) continue;
                    final var size = asset.image().getWidth();
                    // The type comes from the asset width: 32 means type 2, and any other width
                    // means type 3. validate then demands 128 for type 3, so a 64-wide asset is
                    // rejected.
                    final var type = size == 32 ? 2 : 3;
                    BedrockPersonaAnimationAtlas.validate(asset.image(), asset.frames(), type == 2 ? 32 : 128);
                    // The frame height is the asset width, which validate has just tied to the
                    // square frame size.
                    final var atlas = atlases.computeIfAbsent(type, ignored -> new BedrockPersonaAnimationAtlas(size));
                    final var tile = atlas.add(
                        pack.id() + "/" + source.get("texture").getAsString() + "/" + recipe,
                        BedrockPersonaTint.apply(asset, BedrockPersonaTint.palette(asset, slot, recipe, skinColor)),
                        asset.frames()
                    );
                    final var model = geometries.get(source.get("geometry").getAsString());
                    if (model == null)
                        throw new IOException("A persona animation is missing its geometry");
                    surfaces.add(new Surface(model, tile, type, sideMask, true));
                }
            }
        }
        // With no animated surfaces, no atlas model is added and the face-composed result is
        // returned.
        if (surfaces.isEmpty()) return composed;
        final Map<String, JsonObject> body = new LinkedHashMap<>();
        // The first model left in the list serves as the body. Its bone objects are shared, so the
        // removals below change that model directly.
        models.get(0).getAsJsonObject().getAsJsonArray("bones").forEach(boneElement -> {
            final var boneObject = boneElement.getAsJsonObject();
            body.put(boneObject.get("name").getAsString(), boneObject);
        });
        for (final var entry : atlases.entrySet()) {
            final var type = entry.getKey();
            final var atlas = entry.getValue();
            final Map<String, JsonObject> animated = new LinkedHashMap<>();
            for (final var bone : body.values()) {
                // Each atlas model starts from a deep copy of every body bone with its geometry
                // stripped. The result is a skeleton that incoming animated bones are merged into.
                final var pose = bone.deepCopy();
                pose.remove("poly_mesh");
                pose.remove("cubes");
                animated.put(pose.get("name").getAsString(), pose);
            }
            for (final var surface : surfaces) {
                if (surface.type() != type) continue;
                for (final var element : surface.geometry().getAsJsonArray("bones")) {
                    if (!BedrockPersonaGeometry.includes(surface.geometry(), element.getAsJsonObject(), surface.sideMask())) continue;
                    final var incoming = BedrockPersonaGeometry.canonical(element.getAsJsonObject());
                    final var name = incoming.get("name").getAsString();
                    if (!incoming.has("cubes") && !incoming.has("poly_mesh")) continue;
                    // Only pack surfaces clear the static geometry of a same-named body bone, so
                    // the animated and static versions are not both kept.
                    if (surface.replacesStatic() && body.containsKey(name)) {
                        body.get(name).remove("poly_mesh");
                        body.get(name).remove("cubes");
                    }
                    // The incoming UVs are adjusted with the tile's width, frame height and column
                    // offset and the atlas size. The vertical offset is 0 because each tile
                    // occupies a full column starting at the top.
                    BedrockPersonaGeometry.mapUvs(incoming, surface.tile().image().getWidth(), surface.tile().height(),
                        surface.tile().x(), 0, atlas.width(), atlas.height());
                    BedrockPersonaGeometry.merge(animated, incoming);
                }
            }
            final var identifier = "geometry.persona." + binding(type);
            final var model = new JsonObject();
            final var description = new JsonObject();
            description.addProperty("identifier", identifier);
            description.addProperty("texture_width", atlas.width());
            description.addProperty("texture_height", atlas.height());
            model.add("description", description);
            final var bones = new JsonArray();
            animated.values().forEach(bones::add);
            model.add("bones", bones);
            models.add(model);
            // The binding is overwritten to point at the rebuilt model. Its identifier is derived
            // from the binding name.
            bindings.addProperty(binding(type), identifier);
            // The combined strip uses the atlas's longest frame count and expression 0.
            animations.add(new SkinData.AnimationData(atlas.image(), type, atlas.frames(), 0));
        }
        return new BedrockPersonaModel.Converted(composed.atlas(), geometry.toString(), patch.toString(), List.copyOf(animations));
    }

    private static int side(final JsonObject recipe) {
        // A recipe without an id covers mask 3.
        return recipe.has("id") ? BedrockLimbSide.fromRecipe(recipe.get("id").getAsString()).mask() : 3;
    }

    private static String binding(final int type) {
        // Any type other than 2 maps to the 128 binding.
        return type == 2 ? "animated_32x32" : "animated_128x128";
    }

    private record Surface(JsonObject geometry, BedrockPersonaAnimationAtlas.Tile tile, int type, int sideMask, boolean replacesStatic) {
    }
}
