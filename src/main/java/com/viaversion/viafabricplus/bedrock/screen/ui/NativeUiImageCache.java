/*
 * Loads an image from an http or https URL on the given executor and returns a future of PNG bytes
 * with their width and height. Each load first checks a disk file named by a SHA-256 of the game
 * version and the URL. A valid file is used as it is, while an oversized or unreadable one is
 * deleted. Otherwise the image is downloaded with a 30-second timeout and an 8 MiB limit. It is
 * then checked as PNG or transcoded to PNG through ImageIO, limited to 4096 pixels a side, and
 * stored through a temporary file.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Downloads menu images from http(s) URLs as PNG, kept on disk under a hash of the URL and the game version.
 */
public final class NativeUiImageCache {
    /**
     * 8 << 20 is 8,388,608 bytes. It is compared with Content-Length and applies to both the
     * downloaded body and cached files.
     */
    static final int MAX_BYTES = 8 << 20;
    /**
     * The largest accepted width or height in pixels, checked before any JPEG pixels are decoded.
     */
    static final int MAX_SIDE = 4096;
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final Path dir;
    private final String version;
    private final HttpClient http;
    private final ExecutorService executor;

    public NativeUiImageCache(Path dir, String version, HttpClient http, ExecutorService executor) {
        this.dir = dir;
        this.version = version;
        this.http = http;
        this.executor = executor;
    }

    /** PNG bytes with the size read from their header. */
    public record Image(int width, int height, byte[] bytes) {
    }

    /** The image at the URL, from the disk cache when present; the future fails on any error. */
    public CompletableFuture<Image> load(String url) {
        try {
            // fetch runs on the executor, and its checked exceptions are wrapped in
            // CompletionException so the future fails with them as the cause.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return fetch(url);
                } catch (IOException error) {
                    throw new CompletionException(error);
                } catch (InterruptedException error) {
                    // The interrupt flag is restored before failing, so the executor thread still
                    // sees the interruption.
                    Thread.currentThread().interrupt();
                    throw new CompletionException(error);
                }
            }, this.executor);
        } catch (RejectedExecutionException error) {
            // A rejecting executor gives a failed future instead of a thrown exception, so callers
            // have a single error path.
            return CompletableFuture.failedFuture(error);
        }
    }

    private Image fetch(String url) throws IOException, InterruptedException {
        // The URL is validated before the cache lookup, so a bad URL fails even if a file exists
        // under its key.
        URI uri = uri(url);
        Path file = this.dir.resolve(key(url) + ".png");
        Image cached = cached(file);
        if (cached != null) return cached;

        HttpResponse<InputStream> response = this.http.send(HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        byte[] body;
        try (InputStream input = response.body()) {
            // The checks run inside the try, so the response stream is closed on every failure.
            if (response.statusCode() != 200) throw new IOException("Menu image request failed with status " + response.statusCode());
            // A missing Content-Length counts as 0 and passes this check; the read limit below
            // still applies.
            if (response.headers().firstValueAsLong("Content-Length").orElse(0L) > MAX_BYTES) {
                throw new IOException("Menu image exceeds size limits");
            }
            // Reading one byte past the limit tells a body of exactly 8 MiB apart from a larger
            // one without buffering the rest.
            body = input.readNBytes(MAX_BYTES + 1);
        }
        if (body.length > MAX_BYTES) throw new IOException("Menu image exceeds size limits");
        // The body is validated, and transcoded if needed, before anything is written, so the
        // cache only ever receives bytes that png accepted.
        Image image = png(body);
        Files.createDirectories(this.dir);
        Path temporary = Files.createTempFile(this.dir, "image", ".tmp");
        try {
            Files.write(temporary, image.bytes());
            // Writing to a temporary file and then moving it atomically means another reader never
            // sees a half-written cache file.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone and this call does nothing; after
            // a failed write or move it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
        return image;
    }

    private static URI uri(String url) throws IOException {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // Relative URLs, any scheme other than http or https, and URIs without a host are
            // refused; the scheme comparison ignores case.
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IOException("Menu image URLs must be http or https");
            }
            return uri;
        } catch (URISyntaxException error) {
            throw new IOException("Invalid menu image URL", error);
        }
    }

    private String key(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(this.version.getBytes(StandardCharsets.UTF_8));
            // The zero byte marks where the version ends and the URL begins; for example, version
            // 1.2 with URL 3x hashes differently from version 1.23 with URL x.
            digest.update((byte) 0);
            return HexFormat.of().formatHex(digest.digest(url.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** A valid cached file, or null; an unreadable one is removed so it is fetched again. */
    private static Image cached(Path file) throws IOException {
        byte[] bytes;
        try {
            // Files.size throws NoSuchFileException for a missing file, and the catch below turns
            // that into a cache miss.
            if (Files.size(file) > MAX_BYTES) {
                Files.deleteIfExists(file);
                return null;
            }
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException missing) {
            return null;
        }
        try {
            return png(bytes);
        } catch (IOException invalid) {
            Files.deleteIfExists(file);
            return null;
        }
    }

    /** The image as PNG: PNG is kept as sent, JPEG is transcoded; anything else is refused. */
    static Image png(byte[] bytes) throws IOException {
        if (startsWith(bytes, PNG)) {
            // The IHDR chunk follows the signature: length, type, then width and height.
            if (bytes.length < 24 || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
                throw new IOException("Invalid PNG menu image");
            }
            // Width and height are read as big-endian unsigned 32-bit values at offsets 16 and 20,
            // so 00 00 01 00 gives 256; nothing after the header is checked.
            return checked(integer(bytes, 16), integer(bytes, 20), bytes);
        }
        // Only bytes that pass this three-byte test go to jpeg; every other input is refused.
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) {
            return jpeg(bytes);
        }
        throw new IOException("Unsupported menu image format");
    }

    private static Image jpeg(byte[] bytes) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unsupported menu image format");
            ImageReader reader = readers.next();
            try {
                // The reader is set to seek forward only and to ignore metadata.
                reader.setInput(input, true, true);
                // The size is checked before the pixels are decoded.
                checked(reader.getWidth(0), reader.getHeight(0), bytes);
                BufferedImage image = reader.read(0);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!ImageIO.write(image, "png", output)) throw new IOException("Menu image could not be converted");
                // The converted PNG is measured again from the decoded image and returned with the
                // new bytes.
                return checked(image.getWidth(), image.getHeight(), output.toByteArray());
            } finally {
                reader.dispose();
            }
        } catch (RuntimeException error) {
            // ImageIO failures arrive as runtime exceptions. Wrapping them in IOException lets
            // cached delete the file and lets load fail its future, as with any other bad image.
            throw new IOException("Invalid JPEG menu image", error);
        }
    }

    /**
     * The sizes are taken as long, so an unsigned header value above Integer.MAX_VALUE is rejected
     * before the int cast; for example, 4294967295 fails the 4096 limit.
     */
    private static Image checked(long width, long height, byte[] bytes) throws IOException {
        if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE) {
            throw new IOException("Menu image exceeds size limits");
        }
        return new Image((int) width, (int) height, bytes);
    }

    private static long integer(byte[] bytes, int offset) {
        // The first byte is widened to long so that values with the top bit set stay positive.
        return ((long) (bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        // An input shorter than the prefix never matches.
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if (bytes[i] != prefix[i]) return false;
        return true;
    }
}
