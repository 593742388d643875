package com.viaversion.viafabricplus.bedrock.visual;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/// Menu images drawn from base64 PNG data (character previews) or from http(s) URLs (wardrobe thumbnails).
///
/// Each image is decoded once into a dynamic texture and kept under its key or URL; remote images are fetched in the
/// background and drawn as soon as they are ready (nothing is drawn until then or after a failure). Called on the
/// render thread only; fetched bytes are handed back to it through [Minecraft#execute].
public final class BedrockImageCache {
    /**
     * One client serves every download. The NORMAL policy follows redirects except from https to
     * http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    private static final int MAX_ENTRIES = 256;
    private static final long RETRY_MILLIS = 30_000L;
    /**
     * Access-ordered maps: each get or put moves the entry to the end, so trim meets the least
     * recently drawn first. Keys and URLs are kept in separate maps. The maps are not
     * synchronized, so they are touched on the render thread only.
     */
    private static final Map<String, Entry> ENCODED = new LinkedHashMap<>(16, 0.75F, true);
    private static final Map<String, Entry> REMOTE = new LinkedHashMap<>(16, 0.75F, true);

    private BedrockImageCache() {
    }

    /// Draws base64 PNG data kept under `key`; new data under the same key replaces the old texture.
    public static void drawEncoded(final GuiGraphicsExtractor graphics, final String key, final String base64Png,
                                   final int x, final int y, final int width, final int height) {
        if (key == null || base64Png == null || base64Png.isEmpty()) return;
        Entry entry = ENCODED.get(key);
        // The whole data string is compared, so new data under a key is decoded again. A failed
        // decode is kept with its data and is not retried until the data changes.
        if (entry == null || !entry.source().equals(base64Png)) {
            if (entry != null) release(entry);
            entry = decodeEncoded(base64Png);
            ENCODED.put(key, entry);
            // The entry just put is the most recent, so trimming never evicts it.
            trim(ENCODED);
        }
        draw(graphics, entry, x, y, width, height);
    }

    /// Draws the image at an http(s) URL, starting its download on first use; draws nothing until it has arrived.
    public static void drawRemote(final GuiGraphicsExtractor graphics, final String url,
                                  final int x, final int y, final int width, final int height) {
        if (url == null || url.isBlank()) return;
        Entry entry = REMOTE.get(url);
        // A pending entry has no texture and failedAt 0, so it is never fetched again; each URL
        // has at most one download at a time. A failure is retried only after RETRY_MILLIS.
        if (entry == null || entry.failedAt() != 0L && System.currentTimeMillis() - entry.failedAt() >= RETRY_MILLIS) {
            entry = new Entry(url, null, 0, 0, 0L);
            REMOTE.put(url, entry);
            trim(REMOTE);
            // The new entry has no texture yet, so there is nothing to draw this frame.
            fetch(url, entry);
            return;
        }
        draw(graphics, entry, x, y, width, height);
    }

    private static void draw(final GuiGraphicsExtractor graphics, final Entry entry, final int x, final int y,
                             final int width, final int height) {
        if (entry.texture() == null || width <= 0 || height <= 0) return;
        graphics.blit(RenderPipelines.GUI_TEXTURED, entry.texture(), x, y, 0.0F, 0.0F, width, height,
            entry.width(), entry.height(), entry.width(), entry.height());
    }

    private static Entry decodeEncoded(final String base64Png) {
        try {
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet instead of rejecting them.
            return upload(base64Png, Base64.getMimeDecoder().decode(base64Png));
        } catch (final IOException | IllegalArgumentException invalid) {
            return new Entry(base64Png, null, 0, 0, System.currentTimeMillis());
        }
    }

    private static void fetch(final String url, final Entry pending) {
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Accept", "image/png").GET().build();
        } catch (final IllegalArgumentException invalid) {
            // A malformed URL is recorded as a failure, so it is retried only after RETRY_MILLIS
            // rather than every frame.
            REMOTE.put(url, new Entry(url, null, 0, 0, System.currentTimeMillis()));
            return;
        }
        // The body is read on the HTTP client's threads. A non-2xx status becomes a failure like
        // any I/O error.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).thenApply(response -> {
            try (InputStream body = response.body()) {
                if (response.statusCode() / 100 != 2) throw new IOException("Image request failed: HTTP " + response.statusCode());
                return body.readAllBytes();
            } catch (final IOException error) {
                throw new CompletionException(error);
            }
        }).handle((bytes, error) -> {
            // Both success and failure go back to the render thread, which alone touches REMOTE
            // and the texture manager.
            Minecraft.getInstance().execute(() -> {
                // If the entry was evicted or replaced meanwhile, the result is dropped before
                // upload, so no texture is made for it.
                if (REMOTE.get(url) != pending) return;
                Entry ready;
                try {
                    if (error != null) throw new IOException("Could not fetch the image", error);
                    ready = upload(url, bytes);
                } catch (final IOException failed) {
                    ready = new Entry(url, null, 0, 0, System.currentTimeMillis());
                }
                // The key is already present, so the size does not grow and no trim is needed.
                REMOTE.put(url, ready);
            });
            return null;
        });
    }

    /// Reads PNG bytes into a new dynamic texture.
    private static Entry upload(final String source, final byte[] bytes) throws IOException {
        final NativeImage pixels = NativeImage.read(bytes);
        // A random path per upload means a replacement image never reuses the id of a released
        // texture.
        final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "image_cache/" + UUID.randomUUID());
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
        return new Entry(source, id, pixels.getWidth(), pixels.getHeight(), 0L);
    }

    /// Drops the least recently drawn images beyond the limit and frees their textures.
    private static void trim(final Map<String, Entry> entries) {
        final Iterator<Entry> iterator = entries.values().iterator();
        // Evicted entries only leave the map. A fetch still running for one finds its entry gone
        // and discards the bytes.
        while (entries.size() > MAX_ENTRIES && iterator.hasNext()) {
            release(iterator.next());
            iterator.remove();
        }
    }

    /**
     * Pending and failed entries hold no texture, so there is nothing to free.
     */
    private static void release(final Entry entry) {
        if (entry.texture() != null) Minecraft.getInstance().getTextureManager().release(entry.texture());
    }

    /// A cached image: its texture once decoded (null while loading or after a failure, then `failedAt` is set).
    private record Entry(String source, Identifier texture, int width, int height, long failedAt) {
    }
}
