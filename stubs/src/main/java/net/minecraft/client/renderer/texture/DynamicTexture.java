/*
 * Stand-in for Minecraft's DynamicTexture (plain stand-in of the host, see README): a texture made from an image held
 * in memory (given, or a blank one made at a size); nothing is uploaded.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    /// A texture of a blank image of the size.
    public DynamicTexture(final String label, final int width, final int height, final boolean useCalloc) {
        this(() -> label, new NativeImage(width, height, useCalloc));
    }

    public String label() {
        return label.get();
    }

    /// The image, or null once the texture was closed.
    public NativeImage getPixels() {
        return pixels;
    }

    /// Uploads the image's pixels as they are now (the host draws nothing with them); a closed texture has none.
    public void upload() {
        if (pixels == null) {
            throw new IllegalStateException("Texture " + label() + " is closed");
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
