/*
 * Stand-in for Minecraft's DynamicTexture (plain stand-in of the host, see README): a texture made from an image held
 * in memory; nothing is uploaded.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public String label() {
        return label.get();
    }

    /// The image, or null once the texture was closed.
    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
