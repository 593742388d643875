/*
 * Replacement of extended ViaBedrock's ImageType, written from the mod's calls: only the RGBA bytes (row by row) of an
 * image, the pixel layout Bedrock skins carry.
 */
package net.raphimc.viabedrock.protocol.types.primitive;

import java.awt.image.BufferedImage;

public final class ImageType {
    private ImageType() {
    }

    /// The image's pixels as RGBA bytes, row by row.
    public static byte[] getImageData(final BufferedImage image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final byte[] data = new byte[width * height * 4];
        int at = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int argb = image.getRGB(x, y);
                data[at++] = (byte) (argb >> 16);
                data[at++] = (byte) (argb >> 8);
                data[at++] = (byte) argb;
                data[at++] = (byte) (argb >>> 24);
            }
        }
        return data;
    }
}
