/*
 * Reads the contents of a marketplace persona pack for rendering. It parses each .meta.json file,
 * and from those texture_sources and geometry_sources entries it loads each referenced texture,
 * optionally paired with a TGA tint mask of the same size and a frame count. It also collects
 * geometry definitions by identifier from .geometry.json files in both the array and the legacy
 * top-level layout, and ranks persona types by their persona_PieceType value. Any runtime failure
 * while parsing is rethrown as an IOException, so callers deal with a single failure type.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.persona_PieceType;

final class BedrockPersonaSources {
    private BedrockPersonaSources() {
    }

    /**
     * Results follow the iteration order of pack.files(); a file over 2 MiB, malformed JSON or a
     * non-object root fails the whole pack.
     */
    static List<JsonObject> metadata(final BedrockMarketplaceAssets.Pack pack) throws IOException {
        final List<JsonObject> result = new ArrayList<>();
        try {
            for (Map.Entry<String, byte[]> entry : pack.files().entrySet()) {
                if (!entry.getKey().endsWith(".meta.json")) continue;
                if (entry.getValue().length > 2 * 1024 * 1024) throw new IOException("The persona metadata is too large");
                result.add(JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8)).getAsJsonObject());
            }
            return List.copyOf(result);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid persona metadata", invalid);
        }
    }

    /**
     * Normalises names the same way as BedrockPersonaProfile.packetType, but returns the enum's
     * numeric value instead of its name.
     */
    static int order(final String type) throws IOException {
        if (!type.startsWith("persona_")) throw new IOException("A texture has an unknown persona piece type");
        final String name = "persona_hand".equals(type) ? "hands" : type.substring("persona_".length()).replace("_", "");
        for (persona_PieceType value : persona_PieceType.values()) {
            if (value.name().replace("_", "").equalsIgnoreCase(name)) return value.getValue();
        }
        throw new IOException("A texture has an unknown persona piece type");
    }

    static List<Texture> read(final BedrockMarketplaceAssets.Pack pack) throws IOException {
        return read(pack, source -> true);
    }

    /**
     * Returns geometry identifiers mapped to their definitions across every geometry file. Null
     * fields are removed first, and a name found twice in any files is an error rather than being
     * overridden.
     */
    static Map<String, JsonObject> geometries(final BedrockMarketplaceAssets.Pack pack) throws IOException {
        final Map<String, JsonObject> result = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, byte[]> file : pack.files().entrySet()) {
                if (!file.getKey().endsWith(".geometry.json")) continue;
                final JsonObject json = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                omitNullFields(json);
                if (json.has("minecraft:geometry")) {
                    for (JsonElement entry : json.getAsJsonArray("minecraft:geometry")) {
                        final JsonObject geometry = entry.getAsJsonObject();
                        final String name = geometry.getAsJsonObject("description").get("identifier").getAsString();
                        // putIfAbsent returns the earlier entry when the name is already taken,
                        // which is what detects duplicates.
                        if (result.putIfAbsent(name, geometry) != null) throw new IOException("A persona geometry name is ambiguous");
                    }
                } else {
                    // Legacy format: geometries are top-level "geometry.*" keys
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) if (entry.getKey().startsWith("geometry.") && result.putIfAbsent(entry.getKey(), entry.getValue().getAsJsonObject()) != null) throw new IOException("A persona geometry name is ambiguous");
                }
            }
            return Map.copyOf(result);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid persona geometry", invalid);
        }
    }

    /**
     * Removes null-valued object members in place at every depth; null elements inside arrays
     * stay, since only object entries are removed.
     */
    private static void omitNullFields(final JsonElement element) {
        if (element.isJsonObject()) {
            final Iterator<Map.Entry<String, JsonElement>> entries = element.getAsJsonObject().entrySet().iterator();
            while (entries.hasNext()) {
                final Map.Entry<String, JsonElement> entry = entries.next();
                if (entry.getValue().isJsonNull()) entries.remove(); else omitNullFields(entry.getValue());
            }
        } else if (element.isJsonArray()) element.getAsJsonArray().forEach(BedrockPersonaSources::omitNullFields);
    }

    /**
     * Each source needs a "texture" path and must pass the filter. Its image comes from the pack's
     * raw files, and its optional tint mask is decoded as TGA.
     */
    static List<Texture> read(final BedrockMarketplaceAssets.Pack pack, final Predicate<JsonObject> include) throws IOException {
        final List<Texture> result = new ArrayList<>();
        try {
            for (JsonObject metadata : metadata(pack)) {
                for (String group : List.of("texture_sources", "geometry_sources")) {
                    if (!metadata.has(group)) continue;
                    for (JsonElement element : metadata.getAsJsonArray(group)) {
                        final JsonObject source = element.getAsJsonObject();
                        if (!source.has("texture") || !include.test(source)) continue;
                        final String path = source.get("texture").getAsString();
                        // Paths are checked before they are looked up in the pack's file map.
                        BedrockBuiltinAssets.validPath(path);
                        final BufferedImage image = BedrockPersonaAnimations.image(pack.files().get(path));
                        BufferedImage tint = null;
                        if (source.has("tint_map")) {
                            final String mask = source.get("tint_map").getAsString();
                            BedrockBuiltinAssets.validPath(mask);
                            tint = tga(pack.files().get(mask));
                            // The mask must match the texture pixel for pixel, so a 64×64 texture
                            // with a 32×32 mask is rejected.
                            if (tint.getWidth() != image.getWidth() || tint.getHeight() != image.getHeight()) throw new IOException("The persona tint mask has different dimensions");
                        }
                        final boolean animated = source.has("animated") && source.get("animated").getAsBoolean();
                        // Non-animated sources count as one frame; animated ones must give
                        // "frames".
                        final int frames = animated ? source.get("frames").getAsInt() : 1;
                        // Frames are 1 to 256 and must split the height evenly: height 100 allows
                        // 4 frames but not 3.
                        if (frames < 1 || frames > 256 || image.getHeight() % frames != 0) throw new IOException("Invalid persona source frame count");
                        // Deep copies keep each Texture independent of the parsed metadata
                        // objects.
                        result.add(new Texture(source.deepCopy(), metadata.deepCopy(), image, tint, frames));
                    }
                }
            }
            return List.copyOf(result);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid persona texture source", invalid);
        }
    }

    // Decodes uncompressed (type 2) or RLE (type 10) true-color TGA images
    static BufferedImage tga(final byte[] bytes) throws IOException {
        // 18 bytes is the fixed header size; the whole file is capped at 8 MiB.
        if (bytes == null || bytes.length < 18 || bytes.length > (8 * 1024 * 1024)) throw new IOException("The persona tint mask is missing or too large");
        final ByteBuffer input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields are read at absolute offsets: image ID length at 0, width and height as
        // little-endian shorts at 12 and 14, pixel depth at 16, descriptor at 17.
        final int id = Byte.toUnsignedInt(input.get(0));
        final int width = Short.toUnsignedInt(input.getShort(12));
        final int height = Short.toUnsignedInt(input.getShort(14));
        final int depth = Byte.toUnsignedInt(input.get(16));
        final int descriptor = Byte.toUnsignedInt(input.get(17));
        final long pixels = (long) width * height;
        final int type = Byte.toUnsignedInt(input.get(2));
        // Requires no colour map and rejects interleaving (descriptor bits 0xc0). The cap is
        // 4,194,304 pixels, which is 2048×2048.
        if (input.get(1) != 0 || (type != 2 && type != 10) || (depth != 24 && depth != 32) || width < 1 || height < 1 || pixels > 4_194_304 || (descriptor & 0xc0) != 0 || 18L + id > bytes.length) throw new IOException("Unsupported or truncated persona texture map");
        // Pixel data starts after the header and the image ID field.
        input.position(18 + id);
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        try {
            int written = 0;
            while (written < pixels) {
                // In RLE the low 7 bits hold count minus one: 0x83 is a run of 4 copies of one
                // pixel, 0x03 is 4 literal pixels. Uncompressed data is read as one literal
                // packet.
                final int packet = type == 10 ? Byte.toUnsignedInt(input.get()) : 0;
                final int count = type == 10 ? (packet & 0x7f) + 1 : (int) pixels - written;
                // A packet that would run past the last pixel is rejected instead of being
                // clipped.
                if (count > pixels - written) throw new IOException("A persona texture map has an oversized run");
                final boolean repeated = type == 10 && (packet & 0x80) != 0;
                final int shared = repeated ? tgaPixel(input, depth) : 0;
                for (int index = 0; index < count; index++) {
                    final int value = repeated ? shared : tgaPixel(input, depth);
                    // Pixels arrive in file order; without bit 0x20, file row 0 lands on image row
                    // height−1.
                    final int column = written % width;
                    final int row = written / width;
                    // Descriptor bit 0x10 flips horizontally, bit 0x20 marks a top-left origin
                    image.setRGB((descriptor & 0x10) != 0 ? width - column - 1 : column, (descriptor & 0x20) != 0 ? row : height - row - 1, value);
                    written++;
                }
            }
            return image;
        } catch (BufferUnderflowException truncated) {
            throw new IOException("A persona texture map is truncated", truncated);
        }
    }

    /**
     * TGA stores blue, green, red and then alpha; 24-bit pixels get alpha 255. The result is
     * packed as ARGB for BufferedImage.setRGB.
     */
    private static int tgaPixel(final ByteBuffer input, final int depth) {
        final int blue = Byte.toUnsignedInt(input.get());
        final int green = Byte.toUnsignedInt(input.get());
        final int red = Byte.toUnsignedInt(input.get());
        final int alpha = depth == 32 ? Byte.toUnsignedInt(input.get()) : 255;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * tintMap is null when the source has no tint_map; frames is at least 1.
     */
    record Texture(JsonObject source, JsonObject metadata, BufferedImage image, BufferedImage tintMap, int frames) {
        boolean face() {
            // An absent use_face_uv counts as false.
            return source.has("use_face_uv") && source.get("use_face_uv").getAsBoolean();
        }
    }
}
