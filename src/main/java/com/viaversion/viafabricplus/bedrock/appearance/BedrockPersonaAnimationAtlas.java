/*
 * Packs Persona animation strips of one frame height side by side into a single atlas whose height
 * is the frame height times the longest strip's frame count. Callers check a strip with validate,
 * then register it with add, which returns a Tile giving its column offset. The atlas width and
 * frame count grow with each add, and image() renders every tile into every frame row. Shorter
 * strips repeat so that each row is filled.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/// Packs compatible Persona animations of one surface type into one atlas.
final class BedrockPersonaAnimationAtlas {
    private final int height;
    private final Map<String, Tile> tiles = new LinkedHashMap<>();
    private int width;
    private int frames = 1;

    BedrockPersonaAnimationAtlas(final int height) {
        this.height = height;
    }

    /**
     * `frames & frames - 1` clears the lowest set bit, so it is zero only for powers of two (8 & 7
     * = 0, 6 & 5 = 4). The image must be size wide and size times frames tall.
     */
    static void validate(final BufferedImage image, final int frames, final int size) throws IOException {
        if (frames < 1 || frames > 256 || (frames & frames - 1) != 0 || image.getWidth() != size || image.getHeight() != size * frames)
            throw new IOException("A persona animation needs square native frames and a power-of-two length");
    }

    Tile add(final String id, final BufferedImage image, final int frames) throws IOException {
        final var existing = tiles.get(id);
        // A repeated id returns the first tile without looking at the new image, so the first
        // image registered under an id wins.
        if (existing != null) return existing;
        // Only the height is checked here, against this atlas's frame height. The width is not
        // tied to the frame height in this method.
        if (image.getHeight() != height * frames || frames < 1 || frames > 256 || (frames & frames - 1) != 0)
            throw new IOException("A persona animation has incompatible frames");
        final var nextWidth = this.width + image.getWidth();
        final var nextFrames = Math.max(this.frames, frames);
        // Widths add up: with a 32 px frame height, 992 + 32 = 1024 is still allowed. The area
        // uses a long so the product cannot overflow int before the 4,194,304 pixel cap is
        // applied.
        if (nextWidth > 1024 || (long) nextWidth * height * nextFrames > 4_194_304L)
            throw new IOException("The equipped animations exceed the texture atlas");
        final var tile = new Tile(image, this.width, frames, height);
        tiles.put(id, tile);
        // The width and frame count change only after every check passes, so a rejected add leaves
        // the atlas as it was.
        this.width = nextWidth;
        this.frames = nextFrames;
        return tile;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    int frames() {
        return frames;
    }

    BufferedImage image() {
        final var image = new BufferedImage(width, height * frames, BufferedImage.TYPE_INT_ARGB);
        final var graphics = image.createGraphics();
        try {
            // Src writes the source pixels, alpha included, straight into the atlas instead of
            // blending them.
            graphics.setComposite(AlphaComposite.Src);
            for (final var tile : tiles.values()) {
                for (int frame = 0; frame < frames; frame++) {
                    // Shorter strips loop. With an 8-frame atlas and a 2-frame tile, rows 0 to 7
                    // read source frames 0,1,0,1,... Because both counts are powers of two, the
                    // loop divides the rows evenly.
                    final var offset = frame % tile.frames() * height;
                    graphics.drawImage(tile.image(), tile.x(), frame * height, tile.x() + tile.image().getWidth(), (frame + 1) * height, 0, offset, tile.image().getWidth(), offset + height, null);
                }
            }
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * x is the tile's left pixel column in the atlas. height is one frame's height.
     */
    record Tile(BufferedImage image, int x, int frames, int height) {
    }
}
