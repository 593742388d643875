/*
 * Builds an animated persona face by compositing the slot's face textures into one square,
 * multi-frame strip and adding face geometry beside the preview model. assemble first gathers
 * tinted layers from textures marked use_face_uv, and face meshes from persona_body metadata. It
 * then draws the layers in piece order and turns each preview bone into its face mesh or a
 * geometry-free pose. The result is the preview plus a second geometry, an animated_face patch
 * entry and one more animation.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.raphimc.viabedrock.protocol.model.SkinData;

final class BedrockPersonaFace {
    private BedrockPersonaFace() {
    }

    /**
     * Returns preview unchanged when no pack has a face texture for the slot; once one exists,
     * face geometry is required too.
     */
    static BedrockPersonaModel.Converted assemble(
        final BedrockPersonaModel.Converted preview,
        final BedrockCharacterProfiles.Slot slot,
        final Map<String, BedrockMarketplaceAssets.Pack> packs
    ) throws IOException {
        final Integer skinColor = BedrockPersonaTint.skinColor(slot, packs);
        final List<Layer> layers = new ArrayList<>();
        final Map<String, JsonObject> meshes = new LinkedHashMap<>();
        // Each frame is at least 32 pixels square and grows to the largest source frame; frames
        // grows to the longest source animation.
        int size = 32;
        int frames = 1;

        for (final BedrockMarketplaceAssets.Pack pack : packs.values()) {
            final List<JsonObject> recipes = BedrockPersonaProfile.recipes(pack, slot);
            for (final BedrockPersonaSources.Texture texture : BedrockPersonaSources.read(pack, source ->
                source.has("use_face_uv") && source.get("use_face_uv").getAsBoolean() &&
                    BedrockPersonaProfile.matches(source, slot)
            )) {
                // Checked per texture, so a pack with an ambiguous recipe but no face texture is
                // accepted.
                if (recipes.size() != 1) throw new IOException("A face piece has an ambiguous recipe");
                // Frames are stacked vertically, so a 32x96 image with 3 frames has 32-pixel
                // square frames.
                final int height = texture.image().getHeight() / texture.frames();
                if (texture.image().getWidth() != height) throw new IOException("A persona face source must contain square frames");

                size = Math.max(size, height);
                frames = Math.max(frames, texture.frames());

                final String type = texture.metadata().get("piece_type").getAsString();
                layers.add(new Layer(
                    texture,
                    BedrockPersonaTint.palette(texture, slot, recipes.getFirst(), skinColor),
                    BedrockPersonaSources.order(type)
                ));
            }
            for (final Map.Entry<String, byte[]> file : pack.files().entrySet()) {
                if (!file.getKey().endsWith(".meta.json")) continue;

                final JsonObject meta = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!meta.has("piece_type") || !"persona_body".equals(meta.get("piece_type").getAsString())) continue;

                final Map<String, JsonObject> geometries = BedrockPersonaSources.geometries(pack);
                for (final JsonElement entry : meta.getAsJsonArray("geometry_sources")) {
                    final JsonObject source = entry.getAsJsonObject();
                    if (!source.has("is_face") || !source.get("is_face").getAsBoolean() || !BedrockPersonaProfile.matches(source, slot)) continue;

                    final JsonObject model = geometries.get(source.get("geometry").getAsString());
                    if (model == null) throw new IOException("The character is missing its face geometry");
                    for (final JsonElement bone : model.getAsJsonArray("bones")) {
                        // Names and parents are lowercased so they can match preview bone names;
                        // the same name from two sources is an error.
                        final JsonObject mesh = bone.getAsJsonObject().deepCopy();
                        final String name = mesh.get("name").getAsString().toLowerCase(Locale.ROOT);
                        mesh.addProperty("name", name);
                        if (mesh.has("parent")) mesh.addProperty("parent", mesh.get("parent").getAsString().toLowerCase(Locale.ROOT));

                        if (meshes.putIfAbsent(name, mesh) != null) throw new IOException("The character has conflicting face meshes");
                    }
                }
            }
        }

        if (layers.isEmpty()) return preview;
        if (meshes.isEmpty()) throw new IOException("The character is missing its base face geometry");
        // The long product avoids int overflow; the limit allows at most 4 frames at 1024 pixels,
        // or 16 at 512.
        if (size > 1024 || (long) size * size * frames > 4_194_304) throw new IOException("The assembled face texture is too large");

        // Lower orders are drawn first and later layers blend over them; List.sort is stable, so
        // equal orders keep their gathering order.
        layers.sort(Comparator.comparingInt(Layer::order));
        final BufferedImage strip = new BufferedImage(size, size * frames, BufferedImage.TYPE_INT_ARGB);
        for (final Layer layer : layers) {
            final BedrockPersonaSources.Texture texture = layer.texture();
            final int sourceSize = texture.image().getWidth();
            for (int frame = 0; frame < frames; frame++) {
                for (int y = 0; y < size; y++) {
                    // Nearest-neighbour sampling from pixel centers: with size 64 and a 32-pixel
                    // source, y 10 reads row 5. A source with fewer frames repeats, so a 2-frame
                    // source in a 4-frame strip supplies frames 0, 1, 0, 1.
                    final int sy = (int) ((y + 0.5f) / size * sourceSize) + (frame % texture.frames()) * sourceSize;
                    for (int x = 0; x < size; x++) {
                        final int sx = (int) ((x + 0.5f) / size * sourceSize);
                        strip.setRGB(x, frame * size + y, BedrockPersonaTint.blend(
                            strip.getRGB(x, frame * size + y),
                            texture.image().getRGB(sx, sy),
                            texture.tintMap() == null ? 0 : texture.tintMap().getRGB(sx, sy),
                            layer.palette().authored(),
                            layer.palette().selected()
                        ));
                    }
                }
            }
        }

        final JsonObject document = JsonParser.parseString(preview.geometry()).getAsJsonObject();
        final JsonArray models = document.getAsJsonArray("minecraft:geometry");
        final JsonArray bones = new JsonArray();
        for (final JsonElement entry : models.get(0).getAsJsonObject().getAsJsonArray("bones")) {
            final JsonObject bodyBone = entry.getAsJsonObject();
            final JsonObject pose = bodyBone.deepCopy();
            final String name = bodyBone.get("name").getAsString();
            pose.remove("poly_mesh");
            pose.remove("cubes");
            // A matching face mesh takes the bone's place in the face model, and the body bone in
            // the preview model loses its geometry so the part is not drawn twice. Other bones
            // enter as pose copies that keep their transform.
            if (meshes.containsKey(name)) {
                bones.add(meshes.remove(name));
                bodyBone.remove("poly_mesh");
                bodyBone.remove("cubes");
            } else {
                bones.add(pose);
            }
        }
        // Face meshes with no matching preview bone are appended last.
        meshes.values().forEach(bones::add);

        final String identifier = "geometry.persona.face";
        final JsonObject model = new JsonObject();
        final JsonObject description = new JsonObject();
        description.addProperty("identifier", identifier);
        description.addProperty("texture_width", size);
        description.addProperty("texture_height", size);
        model.add("description", description);
        model.add("bones", bones);
        // Added as a second model after the preview geometry at index 0.
        models.add(model);

        final JsonObject patch = JsonParser.parseString(preview.resourcePatch()).getAsJsonObject();
        patch.getAsJsonObject("geometry").addProperty("animated_face", identifier);

        final List<SkinData.AnimationData> animations = new ArrayList<>(preview.animations());
        // The strip becomes one more animation after the preview's; its last argument is 1 only
        // for exactly two frames.
        animations.add(new SkinData.AnimationData(strip, 1, frames, frames == 2 ? 1 : 0));
        return new BedrockPersonaModel.Converted(preview.atlas(), document.toString(), patch.toString(), List.copyOf(animations));
    }

    /**
     * One face texture with its resolved palette and draw order.
     */
    private record Layer(BedrockPersonaSources.Texture texture, BedrockPersonaTint.Palette palette, int order) {
    }
}
