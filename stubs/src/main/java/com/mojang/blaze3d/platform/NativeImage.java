/*
 * Stand-in for Minecraft's NativeImage (plain stand-in of the host, see README): a PNG image read for its size (the
 * host keeps no pixels of a read image), or a blank image made at a size whose pixels (ABGR) are kept and read or set
 * as ABGR or as ARGB.
 */
package com.mojang.blaze3d.platform;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class NativeImage implements AutoCloseable {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final int width;
    private final int height;
    private int[] pixels;
    private boolean closed;

    private NativeImage(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /// A blank (transparent) image; the host never clears memory, so the last flag changes nothing.
    public NativeImage(final int width, final int height, final boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        // A Java array starts at zero, so the pixels are transparent whatever the flag says; the
        // real image leaves them uninitialized when it is false.
        this.pixels = new int[width * height];
    }

    /// Reads the PNG signature and header chunk.
    public static NativeImage read(final byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(final InputStream input) throws IOException {
        final DataInputStream data = new DataInputStream(input);
        final byte[] signature = data.readNBytes(SIGNATURE.length);
        if (!Arrays.equals(signature, SIGNATURE)) {
            throw new IOException("Not a PNG image");
        }
        data.readInt();
        if (data.readInt() != 0x49484452) {
            throw new IOException("PNG image without header chunk");
        }
        final int width = data.readInt();
        final int height = data.readInt();
        if (width <= 0 || height <= 0) {
            throw new IOException("Invalid PNG size " + width + "x" + height);
        }
        // Any pixel access on a read image throws here, while the real image holds the decoded
        // pixels.
        return new NativeImage(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixelABGR(final int x, final int y, final int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /// The pixel as ARGB (the image keeps ABGR).
    public int getPixel(final int x, final int y) {
        return swapRedBlue(pixels[index(x, y)]);
    }

    /// Sets the pixel from ARGB.
    public void setPixel(final int x, final int y, final int argb) {
        pixels[index(x, y)] = swapRedBlue(argb);
    }

    /// Whether the image was closed (its pixels freed).
    public boolean isClosed() {
        return closed;
    }

    private int index(final int x, final int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed or keeps no pixels");
        }
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside a " + width + "x" + height + " image");
        }
        return y * width + x;
    }

    private static int swapRedBlue(final int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >>> 16 & 0xFF;
    }

    @Override
    public void close() {
        pixels = null;
        closed = true;
    }
}
