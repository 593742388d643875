/*
 * Turns the persona pieces equipped in one character slot into one Bedrock geometry document, one
 * square texture atlas and an optional body animation. `available` is a pre-check that every
 * equipped piece can be resolved from the loaded packs. `assemble` then gathers piece metadata
 * from every pack and sorts it by piece type. It blends the plain body textures into one shared
 * body image, collects the geometry surfaces and packs all images into a power-of-two atlas. Last,
 * it merges the bones into model JSON. When a body texture has several frames, a second animated
 * model is added, bound through the returned geometry patch.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.protocol.model.SkinData;

/**
 * Holds only static helpers; the private constructor means it is never instantiated.
 */
final class BedrockPersonaBody {
    private BedrockPersonaBody() {
    }

    /**
     * Returns false as soon as a profile piece resolves to no pack by either its id or its pack
     * id. Otherwise each checked slot id must have its part before the first "/" equal, ignoring
     * case, to the cape's pack id or to a profile piece id. For example, "abc/def" is checked as
     * "abc". Reading the cape may throw.
     */
    static boolean available(final BedrockCharacterProfiles.Slot slot, final BedrockPersonaProfile profile,
                             final Map<String, BedrockMarketplaceAssets.Pack> packs) throws IOException {
        if (profile.pieces().stream()
                .anyMatch(piece -> !packs.containsKey(piece.id()) && !packs.containsKey(piece.packId()))) {
            return false;
        }
        final BedrockPersonaCape cape = BedrockPersonaCape.read(slot, packs);
        for (final String id : slot.pieceIds()) {
            // Ids ending in "/e" or "/de" are not checked against pieces or the cape.
            if (id.endsWith("/e") || id.endsWith("/de")) continue;
            final boolean supported = cape != null && cape.packId().equalsIgnoreCase(id.split("/", 2)[0])
                    || profile.pieces().stream().anyMatch(piece -> piece.id().equalsIgnoreCase(id.split("/", 2)[0]));
            if (!supported) return false;
        }
        return true;
    }

    static BedrockPersonaModel.Converted assemble(final BedrockCharacterProfiles.Slot slot,
                                                  final Map<String, BedrockMarketplaceAssets.Pack> packs,
                                                  final JsonObject capeModel) throws IOException {
        final BedrockPersonaCape cape = BedrockPersonaCape.read(slot, packs);
        final Integer selectedSkin = BedrockPersonaTint.skinColor(slot, packs);
        final List<Piece> pieces = new ArrayList<>();
        // Every pack must give at least one equipped recipe for the slot, or assembly fails. Cape
        // metadata is skipped here because the cape is read and bound separately.
        for (final BedrockMarketplaceAssets.Pack pack : packs.values()) {
            final List<JsonObject> recipes = BedrockPersonaProfile.recipes(pack, slot);
            if (recipes.isEmpty()) throw new IOException("A persona pack has no equipped recipe");
            for (final JsonObject metadata : BedrockPersonaSources.metadata(pack)) {
                if ("persona_capes".equals(metadata.get("piece_type").getAsString())) continue;
                pieces.add(new Piece(pack, metadata, recipes,
                        BedrockPersonaSources.order(metadata.get("piece_type").getAsString())));
            }
        }
        // Sorting by type order, then pack id, fixes the order in which body layers are blended,
        // so later layers paint over earlier ones. It also fixes which surface ends up owning a
        // shared zone.
        pieces.sort(Comparator.comparingInt(Piece::order).thenComparing(piece -> piece.pack().id()));
        final List<Layer> layers = new ArrayList<>();
        final List<Surface> surfaces = new ArrayList<>();
        boolean skeleton = false;
        boolean body = false;
        // The body canvas is at least 128 pixels wide and grows to the widest body layer.
        int bodySize = 128;
        int bodyFrames = 1;
        // When several body pieces carry a clothing map, the last one in sorted order is used.
        BufferedImage clothingMap = null;
        for (final Piece piece : pieces) {
            final String type = piece.metadata().get("piece_type").getAsString();
            skeleton |= type.equals("persona_skeleton");
            body |= type.equals("persona_body");
            if (type.equals("persona_body") && piece.metadata().has("clothing_map")) {
                final String path = piece.metadata().get("clothing_map").getAsString();
                BedrockBuiltinAssets.validPath(path);
                final byte[] data = piece.pack().files().get(path);
                clothingMap = BedrockPersonaSources.tga(data);
            }
            // Keeps textures that match the slot and fall within the limb side of at least one of
            // this piece's recipes.
            final List<BedrockPersonaSources.Texture> textures = BedrockPersonaSources.read(piece.pack(),
                    candidate -> BedrockPersonaProfile.matches(candidate, slot) && piece.recipes().stream().anyMatch(
                            recipe -> BedrockPersonaGeometry.includes(candidate,
                                    BedrockLimbSide.fromRecipe(recipe.get("id").getAsString()).mask())));
            for (final BedrockPersonaSources.Texture texture : textures) {
                // Only this piece's own non-face textures with no geometry become shared body
                // layers. The rest serve as textures for geometry surfaces.
                if (!texture.metadata().equals(piece.metadata()) || texture.face() || texture.source().has("geometry")) continue;
                if (texture.frames() > 1) BedrockPersonaAnimationAtlas.validate(texture.image(), texture.frames(), 128);
                bodyFrames = Math.max(bodyFrames, texture.frames());
                // A body layer is tinted with the first recipe's palette, so more than one recipe
                // would leave the tint undecided.
                if (piece.recipes().size() != 1) throw new IOException("A body texture has an ambiguous recipe");
                final int size = texture.image().getWidth();
                // Frames are stacked vertically, so each frame must be square. For example, a
                // 128x384 image with 3 frames passes.
                if (size != texture.image().getHeight() / texture.frames()) {
                    throw new IOException("A shared body texture must be square");
                }
                bodySize = Math.max(bodySize, size);
                layers.add(new Layer(texture, BedrockPersonaTint.palette(texture, slot,
                        piece.recipes().getFirst(), selectedSkin)));
            }
            if (!piece.metadata().has("geometry_sources")) continue;
            final Map<String, JsonObject> geometries = BedrockPersonaSources.geometries(piece.pack());
            // Each matching non-face geometry source yields one surface per recipe whose side mask
            // includes it. A source that names a texture must find it among this piece's filtered
            // textures.
            for (final JsonElement entry : piece.metadata().getAsJsonArray("geometry_sources")) {
                final JsonObject source = entry.getAsJsonObject();
                if (!BedrockPersonaProfile.matches(source, slot)) continue;
                if (source.has("is_face") && source.get("is_face").getAsBoolean()) continue;
                final JsonObject geometry = geometries.get(source.get("geometry").getAsString());
                if (geometry == null) throw new IOException("A persona piece is missing its geometry");
                for (final JsonObject recipe : piece.recipes()) {
                    final int side = BedrockLimbSide.fromRecipe(recipe.get("id").getAsString()).mask();
                    if (!BedrockPersonaGeometry.includes(source, side)) continue;
                    BedrockPersonaSources.Texture texture = null;
                    if (source.has("texture")) {
                        texture = textures.stream().filter(candidate -> candidate.metadata().equals(piece.metadata())
                                && candidate.source().equals(source)).findFirst()
                                .orElseThrow(() -> new IOException("A persona geometry source has no texture"));
                    }
                    surfaces.add(new Surface(piece, source, geometry, texture, recipe, side));
                }
            }
        }
        if (!skeleton || !body || layers.isEmpty()) {
            throw new IOException("The character is missing its skeleton, body or skin textures");
        }
        if (bodySize > 1024) throw new IOException("The persona body texture is too large");
        // An animated body must stay at exactly 128 pixels, because the strip is stored with the
        // 128x128 animated geometry binding.
        if (bodyFrames > 1 && bodySize != 128) {
            throw new IOException("An animated shared body texture needs 128-pixel layers");
        }
        final BufferedImage composed = compose(layers, bodySize, clothingMap, bodyFrames);
        // The shared body texture is the first frame at the top of the composed strip. The full
        // strip is kept only when there is more than one frame.
        final BufferedImage bodyTexture = composed.getSubimage(0, 0, bodySize, bodySize);
        final BufferedImage bodyStrip = bodyFrames > 1 ? composed : null;
        // Insertion order is the packing order: body first, then surface tiles, then the cape.
        final Map<String, BufferedImage> images = new LinkedHashMap<>();
        images.put("body", bodyTexture);
        for (final Surface surface : surfaces) {
            // Only single-frame textured surfaces get their own tinted tile. Surfaces with the
            // same tile id share the first tile made.
            if (surface.texture() != null && surface.texture().frames() == 1
                    && !images.containsKey(surface.tileId())) {
                images.put(surface.tileId(),
                        BedrockPersonaTint.apply(surface.texture(),
                                BedrockPersonaTint.palette(surface.texture(), slot, surface.recipe(), selectedSkin)));
            }
        }
        if (cape != null) images.put("cape", cape.image());
        final Map<String, Tile> tiles = pack(images);
        // Every tile carries the same atlas size, and the map always holds at least the body tile.
        final int atlasSize = tiles.values().iterator().next().atlasSize();
        final BufferedImage atlas = new BufferedImage(atlasSize, atlasSize, BufferedImage.TYPE_INT_ARGB);
        // Copy every tile with a one-pixel border of clamped edge pixels to avoid bleeding
        for (final Tile tile : tiles.values()) {
            final BufferedImage image = tile.image();
            // Runs from -1 to width and height inclusive. Border pixels repeat the nearest edge
            // pixel into the one-pixel margin that `pack` reserves on each side.
            for (int y = -1; y <= image.getHeight(); y++) {
                for (int x = -1; x <= image.getWidth(); x++) {
                    atlas.setRGB(tile.x() + x, tile.y() + y, image.getRGB(
                            Math.clamp(x, 0, image.getWidth() - 1), Math.clamp(y, 0, image.getHeight() - 1)));
                }
            }
        }
        // A later surface overwrites an earlier owner of the same zone, so the last surface in
        // sorted order owns it.
        final Map<String, Surface> owners = new LinkedHashMap<>();
        for (final Surface surface : surfaces) {
            for (final String zone : zones(surface.source(), surface.side())) owners.put(zone, surface);
        }
        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        final Map<String, JsonObject> bodySurfaces = new LinkedHashMap<>();
        for (final Surface surface : surfaces) {
            final boolean animated = surface.texture() != null && surface.texture().frames() > 1;
            final List<String> zones = zones(surface.source(), surface.side());
            // A surface counts as replaced only when every one of its zones belongs to another
            // surface. A surface without zones is never replaced, and a mix of owned and lost
            // zones is rejected.
            final boolean replaced = !zones.isEmpty() && zones.stream().allMatch(zone -> owners.get(zone) != surface);
            if (!replaced && zones.stream().anyMatch(zone -> owners.get(zone) != surface)) {
                throw new IOException("A persona geometry source has partially replaced zones");
            }
            // Untextured surfaces draw from the shared body tile.
            final Tile tile = tiles.get(surface.texture() == null ? "body" : surface.tileId());
            for (final JsonElement element : surface.geometry().getAsJsonArray("bones")) {
                final JsonObject incoming = element.getAsJsonObject();
                if (!BedrockPersonaGeometry.includes(surface.geometry(), incoming, surface.side())) continue;
                final JsonObject bone = BedrockPersonaGeometry.canonical(incoming);
                if (!replaced && !animated) {
                    // With an animated body, untextured surfaces get UVs on the bare body texture
                    // and are kept for the animated model. Their cubes and meshes are then removed
                    // from the static model.
                    if (bodyStrip != null && surface.texture() == null) {
                        BedrockPersonaGeometry.mapUvs(bone, bodySize, bodySize, 0, 0, bodySize);
                        BedrockPersonaGeometry.merge(bodySurfaces, bone.deepCopy());
                        bone.remove("cubes");
                        bone.remove("poly_mesh");
                    } else {
                        BedrockPersonaGeometry.mapUvs(bone, tile.image().getWidth(), tile.image().getHeight(),
                                tile.x(), tile.y(), atlasSize);
                    }
                } else {
                    bone.remove("cubes");
                    bone.remove("poly_mesh");
                }
                BedrockPersonaGeometry.merge(bones, bone);
            }
        }
        if (cape != null) {
            final Tile tile = tiles.get("cape");
            // Attaches the cape geometry to the merged bones, using the cape tile's position in
            // the atlas.
            cape.bind(bones, capeModel, tile.x(), tile.y(), atlasSize);
        }
        final String identifier = "geometry.persona.body";
        final JsonObject model = new JsonObject();
        final JsonObject description = new JsonObject();
        description.addProperty("identifier", identifier);
        description.addProperty("texture_width", atlasSize);
        description.addProperty("texture_height", atlasSize);
        model.add("description", description);
        final var modelBones = new JsonArray();
        bones.values().forEach(modelBones::add);
        model.add("bones", modelBones);
        final JsonObject document = new JsonObject();
        document.addProperty("format_version", "1.16.0");
        final var models = new JsonArray();
        models.add(model);
        document.add("minecraft:geometry", models);
        // The patch maps the default geometry to the static model. The animated binding is added
        // below when needed.
        final JsonObject patch = new JsonObject();
        final JsonObject bindings = new JsonObject();
        bindings.addProperty("default", identifier);
        patch.add("geometry", bindings);
        final List<SkinData.AnimationData> animations = new ArrayList<>();
        if (bodyStrip != null) {
            // The animated model reuses every bone as a bare pose and then merges in the body
            // surfaces. Those surfaces were mapped onto the body texture's own size rather than
            // the atlas.
            final Map<String, JsonObject> animated = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonObject> entry : bones.entrySet()) {
                final JsonObject pose = entry.getValue().deepCopy();
                pose.remove("cubes");
                pose.remove("poly_mesh");
                animated.put(entry.getKey(), pose);
            }
            for (final JsonObject bone : bodySurfaces.values()) BedrockPersonaGeometry.merge(animated, bone);
            final JsonObject animatedModel = new JsonObject();
            final JsonObject animatedDescription = new JsonObject();
            animatedDescription.addProperty("identifier", "geometry.persona.animated_body");
            animatedDescription.addProperty("texture_width", bodySize);
            animatedDescription.addProperty("texture_height", bodySize);
            animatedModel.add("description", animatedDescription);
            final var animatedBones = new JsonArray();
            animated.values().forEach(animatedBones::add);
            animatedModel.add("bones", animatedBones);
            models.add(animatedModel);
            bindings.addProperty("animated_128x128", "geometry.persona.animated_body");
            // Registers the whole frame strip with its frame count as the body animation.
            animations.add(new SkinData.AnimationData(bodyStrip, 3, bodyFrames, 0));
        }
        return new BedrockPersonaModel.Converted(atlas, document.toString(),
                patch.toString(), List.copyOf(animations));
    }

    /**
     * Reads "zone" as either one string or an array. It drops "left_" zones unless bit 1 of the
     * side mask is set and "right_" zones unless bit 2 is set. For example, side 1 with
     * ["left_arm", "right_arm", "body"] gives ["left_arm", "body"]. With no zone it returns an
     * empty list.
     */
    private static List<String> zones(final JsonObject source, final int side) {
        if (!source.has("zone")) return List.of();
        final List<String> result = new ArrayList<>();
        final JsonElement value = source.get("zone");
        if (value.isJsonArray()) value.getAsJsonArray().forEach(zone -> result.add(zone.getAsString()));
        else result.add(value.getAsString());
        return result.stream().filter(zone -> !zone.startsWith("left_") || (side & 1) != 0)
                .filter(zone -> !zone.startsWith("right_") || (side & 2) != 0).toList();
    }

    /**
     * Blends all layers in order onto a canvas size wide and size times frames tall. Each layer is
     * resampled at pixel centres, and a layer with fewer frames repeats its frames down the strip.
     */
    private static BufferedImage compose(final List<Layer> layers, final int size,
                                         final BufferedImage clothingMap, final int frames) {
        final BufferedImage image = new BufferedImage(size, size * frames, BufferedImage.TYPE_INT_ARGB);
        for (final Layer layer : layers) {
            final BedrockPersonaSources.Texture source = layer.texture();
            final int height = source.image().getHeight() / source.frames();
            for (int y = 0; y < image.getHeight(); y++) {
                // Picks the source frame for this output row. For example, with size 128, 3 source
                // frames and frame height 128, row 200 is in frame 1, giving offset 128 and sy =
                // 72 + 128 = 200.
                final int offset = y / size % source.frames() * height;
                final int sy = (int) ((y % size + .5F) * height / size) + offset;
                for (int x = 0; x < size; x++) {
                    // Nearest sampling at the pixel centre: with size 128 and a 64-wide layer, x =
                    // 10 reads (10.5 * 64 / 128) = 5.
                    final int sx = (int) ((x + .5F) * source.image().getWidth() / size);
                    // The clothing map shifts covered pixels; clear the displaced target where the layer is transparent
                    if (clothingMap != null && source.image().getRGB(sx, sy) >>> 24 != 0) {
                        final int map = clothingMap.getRGB(x * clothingMap.getWidth() / size,
                                y % size * clothingMap.getHeight() / size);
                        // Red and green of the clothing map encode a horizontal and vertical
                        // shift, centred on 128. For example, red 130 moves the target two pixels
                        // right. The target is clamped to the row and must not pass above the top
                        // or below the canvas.
                        final int dx = Math.clamp(x + (map >>> 16 & 255) - 128, 0, size - 1);
                        final int dy = Math.max(0, y + (map >>> 8 & 255) - 128);
                        if (map >>> 24 != 0 && (dx != x || dy != y) && dy < image.getHeight()) {
                            final int tx = (int) ((dx + .5F) * source.image().getWidth() / size);
                            final int segment = y / (size * source.frames()) * (size * source.frames());
                            final int ty = Math.clamp((dy - segment) * height / size, 0, source.image().getHeight() - 1);
                            // Clears the shifted target only where the layer itself is transparent
                            // there.
                            if (source.image().getRGB(tx, ty) >>> 24 == 0) image.setRGB(dx, dy, 0);
                        }
                    }
                    // The tint map contributes 0 when the layer has none.
                    image.setRGB(x, y, BedrockPersonaTint.blend(image.getRGB(x, y),
                            source.image().getRGB(sx, sy), source.tintMap() == null ? 0 : source.tintMap().getRGB(sx, sy),
                            layer.palette().authored(), layer.palette().selected()));
                }
            }
        }
        return image;
    }

    /**
     * Tries square atlases of 256, 512, 1024 and 2048 pixels. Tiles are placed in rows from left
     * to right, and a new row starts below the tallest tile of the current one. Each tile takes
     * two extra pixels for its border and is stored at an offset of one. Any tile that does not
     * fit stops that attempt, and the next size is tried. For example, a 128 body takes a
     * 130-pixel cell, so two cells fit in a row at 256.
     */
    private static Map<String, Tile> pack(final Map<String, BufferedImage> images) throws IOException {
        for (int size = 256; size <= 2048; size *= 2) {
            final Map<String, Tile> result = new LinkedHashMap<>();
            int x = 0;
            int y = 0;
            int height = 0;
            for (final Map.Entry<String, BufferedImage> entry : images.entrySet()) {
                final BufferedImage image = entry.getValue();
                final int width = image.getWidth() + 2;
                final int tileHeight = image.getHeight() + 2;
                if (width > size || tileHeight > size) break;
                if (x + width > size) {
                    x = 0;
                    y += height;
                    height = 0;
                }
                if (y + tileHeight > size) break;
                result.put(entry.getKey(), new Tile(image, x + 1, y + 1, size));
                x += width;
                height = Math.max(height, tileHeight);
            }
            // The sizes match only when no tile caused a break.
            if (result.size() == images.size()) return result;
        }
        throw new IOException("The equipped persona surfaces exceed the texture atlas");
    }

    /**
     * The order comes from the piece type and is the primary sort key.
     */
    private record Piece(BedrockMarketplaceAssets.Pack pack, JsonObject metadata, List<JsonObject> recipes,
                         int order) {
    }

    private record Layer(BedrockPersonaSources.Texture texture, BedrockPersonaTint.Palette palette) {
    }

    private record Surface(Piece piece, JsonObject source, JsonObject geometry,
                           BedrockPersonaSources.Texture texture, JsonObject recipe, int side) {
        /**
         * Combines pack id, texture path and the recipe's JSON text. This way the same texture
         * under different recipes, which may tint differently, gets separate tiles.
         */
        String tileId() {
            return piece.pack().id() + "/" + source.get("texture").getAsString() + "/" + recipe;
        }
    }

    /**
     * The x and y values are the image's top-left inside its border. The atlas size is the same
     * for every tile of one packing.
     */
    private record Tile(BufferedImage image, int x, int y, int atlasSize) {
    }
}
