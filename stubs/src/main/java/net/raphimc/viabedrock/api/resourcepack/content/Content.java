/*
 * Replacement of extended ViaBedrock's resource pack Content, written from the mod's calls: the files of one Bedrock
 * resource pack by path, with text, JSON (also with keys sorted) and image views of them. An image "short name" is a path without its
 * extension: the .png, .jpg (ImageIO) or .tga (read here: uncompressed or run-length true colour and grey) file.
 */
package net.raphimc.viabedrock.api.resourcepack.content;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public abstract class Content {
    private static final List<String> IMAGE_EXTENSIONS = List.of(".png", ".jpg", ".tga");
    private static final int MAX_IMAGE_SIDE = 16384;

    /// The files by path; implementations keep the map.
    protected abstract Map<String, byte[]> files();

    /// The bytes of the file, null when there is none.
    public byte[] get(final String path) {
        return files().get(path);
    }

    private boolean contains(final String path) {
        return files().containsKey(path);
    }

    public int size() {
        return files().size();
    }

    /// The file as UTF-8 text (a leading byte order mark dropped), null when there is none.
    public String getString(final String path) {
        final byte[] bytes = get(path);
        if (bytes == null) {
            return null;
        }
        final String text = new String(bytes, StandardCharsets.UTF_8);
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /// The file as a JSON object, null when there is none.
    public JsonObject getJson(final String path) {
        final String text = getString(path);
        return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
    }

    /// The file as a JSON object whose objects list their keys in name order (at every depth), null when there is none.
    public JsonObject getSortedJson(final String path) {
        final JsonObject json = getJson(path);
        return json == null ? null : sorted(json).getAsJsonObject();
    }

    private static JsonElement sorted(final JsonElement element) {
        if (element.isJsonObject()) {
            final JsonObject result = new JsonObject();
            new TreeMap<>(element.getAsJsonObject().asMap()).forEach((key, value) -> result.add(key, sorted(value)));
            return result;
        }
        if (element.isJsonArray()) {
            final JsonArray result = new JsonArray();
            element.getAsJsonArray().forEach(value -> result.add(sorted(value)));
            return result;
        }
        return element.deepCopy();
    }

    /// The paths under the folder ("animations/") ending with the suffix, in path order.
    public List<String> getFilesDeep(final String folder, final String suffix) {
        final String prefix = folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/";
        return new TreeMap<>(files()).keySet().stream()
                .filter(path -> path.startsWith(prefix) && path.endsWith(suffix))
                .toList();
    }

    /// The image stored under the path itself or the path plus an image extension, null when there is none.
    public LazyImage getShortnameImage(final String path) {
        if (contains(path) && IMAGE_EXTENSIONS.stream().anyMatch(path::endsWith)) {
            return new LazyImage(path, get(path));
        }
        for (final String extension : IMAGE_EXTENSIONS) {
            final byte[] bytes = get(path + extension);
            if (bytes != null) {
                return new LazyImage(path + extension, bytes);
            }
        }
        return null;
    }

    /// An image file decoded when asked.
    public static final class LazyImage {
        private final String path;
        private final byte[] bytes;
        private BufferedImage image;
        private boolean decoded;

        private LazyImage(final String path, final byte[] bytes) {
            this.path = path;
            this.bytes = bytes;
        }

        /// The decoded image, null when the bytes are not a readable image.
        public synchronized BufferedImage getImage() {
            if (!decoded) {
                decoded = true;
                try {
                    image = path.endsWith(".tga") ? readTga(bytes) : ImageIO.read(new ByteArrayInputStream(bytes));
                } catch (final IOException | RuntimeException unreadable) {
                    image = null;
                }
            }
            return image;
        }
    }

    private static BufferedImage readTga(final byte[] bytes) throws IOException {
        if (bytes.length < 18) {
            throw new IOException("Short TGA header");
        }
        final int idLength = bytes[0] & 0xFF;
        final int colorMapType = bytes[1] & 0xFF;
        final int imageType = bytes[2] & 0xFF;
        final int width = (bytes[12] & 0xFF) | (bytes[13] & 0xFF) << 8;
        final int height = (bytes[14] & 0xFF) | (bytes[15] & 0xFF) << 8;
        final int depth = bytes[16] & 0xFF;
        final int descriptor = bytes[17] & 0xFF;
        final boolean grey = imageType == 3 || imageType == 11;
        final boolean compressed = imageType == 10 || imageType == 11;
        if (colorMapType != 0 || !(imageType == 2 || imageType == 3 || compressed)
                || width < 1 || height < 1 || width > MAX_IMAGE_SIDE || height > MAX_IMAGE_SIDE
                || grey && depth != 8 || !grey && depth != 24 && depth != 32) {
            throw new IOException("Unsupported TGA image");
        }
        final int pixelBytes = depth / 8;
        final int[] argb = new int[width * height];
        int cursor = 18 + idLength;
        int pixel = 0;
        while (pixel < argb.length) {
            int count = 1;
            boolean repeat = false;
            if (compressed) {
                if (cursor >= bytes.length) {
                    throw new IOException("Truncated TGA pixels");
                }
                final int header = bytes[cursor++] & 0xFF;
                count = (header & 0x7F) + 1;
                repeat = (header & 0x80) != 0;
                if (pixel + count > argb.length) {
                    throw new IOException("TGA run past the image");
                }
            }
            if (repeat) {
                final int value = tgaPixel(bytes, cursor, pixelBytes);
                cursor += pixelBytes;
                for (int i = 0; i < count; i++) {
                    argb[pixel++] = value;
                }
            } else {
                for (int i = 0; i < count; i++) {
                    argb[pixel++] = tgaPixel(bytes, cursor, pixelBytes);
                    cursor += pixelBytes;
                }
            }
        }
        final boolean topDown = (descriptor & 0x20) != 0;
        final boolean rightToLeft = (descriptor & 0x10) != 0;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int sourceX = rightToLeft ? width - 1 - x : x;
                final int sourceY = topDown ? y : height - 1 - y;
                image.setRGB(x, y, argb[sourceY * width + sourceX]);
            }
        }
        return image;
    }

    private static int tgaPixel(final byte[] bytes, final int at, final int pixelBytes) throws IOException {
        if (at + pixelBytes > bytes.length) {
            throw new IOException("Truncated TGA pixels");
        }
        if (pixelBytes == 1) {
            final int grey = bytes[at] & 0xFF;
            return 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        final int blue = bytes[at] & 0xFF;
        final int green = bytes[at + 1] & 0xFF;
        final int red = bytes[at + 2] & 0xFF;
        final int alpha = pixelBytes == 4 ? bytes[at + 3] & 0xFF : 0xFF;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
