/*
 * Stand-in for Minecraft's NativeImage (plain stand-in of the host, see README): a PNG image read for its size; the
 * host keeps no pixels.
 */
package com.mojang.blaze3d.platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class NativeImage implements AutoCloseable {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private final int width;
    private final int height;

    private NativeImage(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /// Reads the PNG signature and header chunk.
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
        return new NativeImage(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
