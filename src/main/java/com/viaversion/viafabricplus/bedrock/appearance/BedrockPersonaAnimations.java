/*
 * Converts Persona animation strips between SkinData.AnimationData and JSON arrays that hold
 * base64 PNG images, and builds the claim maps that carry raw image data. write checks each
 * animation before encoding it. read decodes each image through image(), which checks the header
 * dimensions before any pixels are decoded, then checks the result with the same validate rules.
 * claims skips validation and encodes ImageType image data rather than PNG bytes.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.types.primitive.ImageType;

/// Validates and serializes Persona animation strips and their skin claims.
final class BedrockPersonaAnimations {
    private BedrockPersonaAnimations() {
    }

    /**
     * The first invalid animation throws, so no partial array is returned.
     */
    static JsonArray write(final List<SkinData.AnimationData> animations) throws IOException {
        final var result = new JsonArray();
        for (final var animation : animations) {
            validate(animation);
            final var output = new ByteArrayOutputStream();
            ImageIO.write(animation.image(), "png", output);
            final var entry = new JsonObject();
            entry.addProperty("image", Base64.getEncoder().encodeToString(output.toByteArray()));
            entry.addProperty("type", animation.type());
            entry.addProperty("frames", animation.frames());
            entry.addProperty("expression", animation.expression());
            result.add(entry);
        }
        return result;
    }

    static List<SkinData.AnimationData> read(final JsonArray json) throws IOException {
        // A null array reads as no animations.
        if (json == null) return List.of();
        // More than three entries are rejected before any image is decoded.
        if (json.size() > 3) throw new IOException("The character has too many animation surfaces");
        final List<SkinData.AnimationData> result = new ArrayList<>();
        for (final var element : json) {
            final var entry = element.getAsJsonObject();
            final var bytes = Base64.getDecoder().decode(entry.get("image").getAsString());
            final var image = image(bytes);
            final var animation = new SkinData.AnimationData(
                image,
                entry.get("type").getAsInt(),
                entry.get("frames").getAsFloat(),
                entry.get("expression").getAsInt()
            );
            validate(animation);
            result.add(animation);
        }
        // The caller receives an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * The byte-size check runs before a stream is opened. Width and height come from the reader's
     * header through getWidth/getHeight before read(0), so oversized images are refused without
     * decoding their pixels.
     */
    static BufferedImage image(final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > 8_388_608)
            throw new IOException("The animation image is missing or too large");
        try (final var stream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            final var readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) throw new IOException("The animation image is invalid");
            final var reader = readers.next();
            try {
                reader.setInput(stream);
                final var width = reader.getWidth(0);
                final var height = reader.getHeight(0);
                // The tall height limit allows long vertical strips. 32 x 32,768 passes, and 1024
                // x 4096 lands exactly on the 4,194,304 pixel cap. 1024 x 4097 fails.
                if (width < 1 || height < 1 || width > 1024 || height > 32_768 || (long) width * height > 4_194_304L)
                    throw new IOException("The animation image dimensions are invalid");
                return reader.read(0);
            } finally {
                // The reader is disposed in finally even when the size check throws. The stream
                // itself is closed by try-with-resources.
                reader.dispose();
            }
        }
    }

    /**
     * Uses capitalised keys and ImageType raw image data, unlike the PNG-based JSON from write.
     * Width and height are sent alongside because raw data does not carry them.
     */
    static List<Map<String, Object>> claims(final List<SkinData.AnimationData> animations) {
        return animations.stream().map(animation -> Map.<String, Object>of(
            "Image", Base64.getEncoder().encodeToString(ImageType.getImageData(animation.image())),
            "ImageWidth", animation.image().getWidth(),
            "ImageHeight", animation.image().getHeight(),
            "Type", animation.type(),
            "Frames", animation.frames(),
            "AnimationExpression", animation.expression()
        )).toList();
    }

    /**
     * The frame-range and null checks come before the modulo in the short-circuit chain. The
     * divisor is therefore at least 1, and getWidth is never called on null. A 64 px tall strip
     * with 2 frames passes; with 3 frames, 64 % 3 = 1 is rejected. No power-of-two or square-frame
     * rule applies here.
     */
    private static void validate(final SkinData.AnimationData animation) throws IOException {
        final var image = animation.image();
        if (animation.type() < 1 || animation.type() > 3
            || animation.frames() < 1 || animation.frames() > 256
            || animation.frames() != Math.floor(animation.frames())
            || image == null || image.getWidth() < 1 || image.getWidth() > 1024
            || image.getHeight() < 1 || (long) image.getWidth() * image.getHeight() > 4_194_304L
            || image.getHeight() % (int) animation.frames() != 0)
            throw new IOException("The character animation strip is invalid");
    }
}
