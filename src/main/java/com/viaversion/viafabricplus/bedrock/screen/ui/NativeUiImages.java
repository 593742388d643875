/*
 * Turns the texture a UI scene node names into an Image with a texture id and pixel size, and
 * draws it. Pack textures in the viabedrock namespace are read from the resource manager only to
 * measure them, and both results and failures are kept in bounded LRU maps. URL textures are
 * downloaded through a shared disk cache, decoded on a small daemon pool and registered as dynamic
 * textures on the client thread. A remote lookup returns null until its load settles, and failed()
 * and revision() let callers notice that so they can redraw.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class NativeUiImages implements AutoCloseable {
    /**
     * Caps both the loaded-image map and the failure map; once either passes 256 entries, the
     * least recently accessed entry is dropped.
     */
    private static final int MAX_PACK_IMAGES = 256;
    /**
     * Four fixed daemon threads with room for 256 waiting tasks; AbortPolicy makes any submission
     * beyond that throw rather than block.
     */
    private static final ExecutorService DOWNLOADS = new ThreadPoolExecutor(
        4, 4, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(256), Thread.ofPlatform().daemon().name("Bedrock UI images-", 0).factory(),
        new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Shared by every instance; connection attempts give up after ten seconds, and redirect
     * responses are returned as they are, never followed.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Created lazily on the first remote load and shared across instances; the synchronized
     * accessor below guards it.
     */
    private static NativeUiImageCache remoteCache;
    /**
     * Holds one entry per distinct URL, including loads still pending or already failed, so each
     * URL is requested at most once per instance.
     */
    private final Map<String, Remote> remote = new HashMap<>();
    /**
     * Access-ordered because the third constructor argument is true, so get() refreshes an entry
     * and pollFirstEntry removes the least recently used one.
     */
    private final LinkedHashMap<Identifier, Image> images = new LinkedHashMap<>(MAX_PACK_IMAGES, 0.75F, true);
    /**
     * Maps a texture id to the resource source it failed for, so the same broken file is not
     * decoded again while that source still serves it.
     */
    private final LinkedHashMap<Identifier, Object> failedImages = new LinkedHashMap<>(MAX_PACK_IMAGES, 0.75F, true);
    /**
     * Volatile because download threads read it to drop their work after close().
     */
    private volatile boolean closed;
    /**
     * Counts pixels reserved by downloaded images; both download threads and the client thread
     * update it, hence it is atomic.
     */
    private final AtomicLong remotePixels = new AtomicLong();
    private boolean failed;
    private long revision;

    private static synchronized NativeUiImageCache remoteCache() {
        if (remoteCache == null) {
            remoteCache = new NativeUiImageCache(Minecraft.getInstance().gameDirectory.toPath()
                    .resolve(".cache/viabedrock/form-images"), "1.26.51", HTTP, DOWNLOADS);
        }
        return remoteCache;
    }

    /**
     * A node whose texture_file_system is url treats texture as a URL; any other value, including
     * a missing key, falls back to the pack lookup.
     */
    public Image image(NativeUiScene.Node node) {
        return "url".equals(node.string("texture_file_system", "path"))
                ? remote(node.string("texture", ""))
                : image(node.string("texture", ""));
    }

    /**
     * Returns the finished image, or null while the download is pending, after it failed, or when
     * the instance is closed or already tracks 128 URLs.
     */
    private Image remote(String url) {
        Remote existing = this.remote.get(url);
        if (existing != null) return existing.image;
        if (this.closed || this.remote.size() >= 128) {
            this.failed = true;
            return null;
        }
        // The placeholder is stored before the async work starts, so repeated draws reuse it
        // instead of issuing more downloads.
        Remote pending = new Remote();
        this.remote.put(url, pending);
        CompletableFuture<NativeImage> load = remoteCache().load(url).thenApplyAsync(data -> {
            if (this.closed) return null;
            long nPixels = (long) data.width() * data.height();
            // Reserve the pixel budget shared by all downloaded images
            while (true) {
                long rPixels = this.remotePixels.get();
                // 16L << 20 is 16,777,216 pixels, so a single 4096x4096 image fills the whole
                // budget and any further download fails.
                if (rPixels + nPixels > 16L << 20) {
                    throw new CompletionException(new IOException("Menu images exceed pixel limits"));
                }
                // Compare-and-set retries if another thread changed the total, so concurrent
                // downloads cannot both slip under the limit.
                if (this.remotePixels.compareAndSet(rPixels, rPixels + nPixels)) break;
            }
            try {
                return NativeImage.read(data.bytes());
            } catch (IOException | RuntimeException error) {
                // Returns the reserved pixels when decoding fails, since no image will hold them.
                this.remotePixels.addAndGet(-nPixels);
                throw new CompletionException(error);
            }
        }, DOWNLOADS);
        // Results are handled on the client thread through Minecraft.execute, where texture
        // registration and the non-atomic fields are updated.
        load.whenComplete((pixels, error) -> Minecraft.getInstance().execute(() -> {
            // A load that finishes after close() frees its decoded image and its pixel reservation
            // instead of registering a texture.
            if (this.closed) {
                if (pixels != null) {
                    this.remotePixels.addAndGet(-(long) pixels.getWidth() * pixels.getHeight());
                    pixels.close();
                }
                return;
            }
            if (error != null) {
                pending.failed = true;
                this.failed = true;
                this.revision++;
                return;
            }
            // A random UUID path gives each download its own texture id, so two URLs never share
            // or overwrite a registered texture.
            Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "form/" + UUID.randomUUID());
            try {
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
                pending.image = new Image(id, pixels.getWidth(), pixels.getHeight(), null);
            } catch (RuntimeException failure) {
                this.remotePixels.addAndGet(-(long) pixels.getWidth() * pixels.getHeight());
                pixels.close();
                pending.failed = true;
                this.failed = true;
            }
            this.revision++;
        }));
        return null;
    }

    public long revision() {
        return this.revision;
    }

    public boolean failed() {
        return this.failed;
    }

    @Override
    public void close() {
        // Set first so in-flight downloads and queued client-thread callbacks see the closed state
        // and discard their results.
        this.closed = true;
        for (Remote pending : this.remote.values()) {
            if (pending.image != null) {
                // Only remote images were registered here; pack images draw with their resource
                // ids directly.
                Minecraft.getInstance().getTextureManager().release(pending.image.id);
                this.remotePixels.addAndGet(-(long) pending.image.width * pending.image.height);
            }
        }
        this.remote.clear();
        this.images.clear();
        this.failedImages.clear();
    }

    private static final class Remote {
        Image image;
        boolean failed;
    }
    public record Image(Identifier id, int width, int height, Object source) {
    }

    /**
     * Accepts only ids in the viabedrock namespace under textures/; an unparsable string or any
     * other id throws.
     */
    public Image image(String texture) {
        Identifier id = Identifier.tryParse(texture);
        if (id == null || !id.getNamespace().equals("viabedrock") || !id.getPath().startsWith("textures/")) {
            throw new IllegalArgumentException("Invalid native UI texture");
        }
        Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            this.failed = true;
            throw new IllegalArgumentException("Missing native UI texture: " + id);
        }
        // This is an identity comparison, so a failure is remembered only for the exact source it
        // came from, and a different source gets another try.
        if (this.failedImages.get(id) == resource.source()) {
            throw new IllegalArgumentException("Invalid native UI texture: " + id);
        }
        Image cached = this.images.get(id);
        // A cached entry is reused only if the same source still supplies it; otherwise the file
        // is read again.
        if (cached != null && cached.source == resource.source()) return cached;
        // The image is decoded only to read its size and is closed on exit, because drawing uses
        // the resource id itself.
        try (InputStream input = resource.open(); NativeImage pixels = NativeImage.read(input)) {
            // A side above 4096 pixels counts as a failure and is handled by the catch below.
            if (pixels.getWidth() > 4096 || pixels.getHeight() > 4096) {
                throw new IOException("Native UI texture exceeds size limits");
            }
            Image image = new Image(id, pixels.getWidth(), pixels.getHeight(), resource.source());
            this.images.put(id, image);
            if (this.images.size() > MAX_PACK_IMAGES) this.images.pollFirstEntry();
            this.failedImages.remove(id);
            return image;
        } catch (IOException | RuntimeException error) {
            this.failedImages.put(id, resource.source());
            if (this.failedImages.size() > MAX_PACK_IMAGES) this.failedImages.pollFirstEntry();
            this.failed = true;
            throw new IllegalArgumentException("Invalid native UI texture: " + id, error);
        }
    }

    public void draw(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, int color, NativeUiAnimations animations) {
        NativeUiScene.Node node = box.node();
        // Pack texture errors propagate from here as IllegalArgumentException; only remote lookups
        // return null.
        Image image = image(node);
        if (image == null) {
            Remote pending = this.remote.get(node.string("texture", ""));
            if (pending != null && !pending.failed && !this.closed) {
                // The placeholder keeps the alpha of color and replaces its RGB with dark grey, so
                // 0x80FFFFFF becomes 0x80303030.
                graphics.fill(Math.round(box.bounds().x()), Math.round(box.bounds().y()),
                        Math.round(box.bounds().x() + box.bounds().width()),
                        Math.round(box.bounds().y() + box.bounds().height()), color & 0xff000000 | 0x303030);
            }
            return;
        }
        var regions = NativeUiImageRegions.regions(node, box.bounds(), animations.source(node, image.width, image.height));
        for (var region : regions) {
            // Corners are rounded and ordered so the blit rectangle is positive, while reverseX
            // and reverseY remember the original direction.
            int x0 = Math.round(Math.min(region.x0(), region.x1()));
            int x1 = Math.round(Math.max(region.x0(), region.x1()));
            int y0 = Math.round(Math.min(region.y0(), region.y1()));
            int y1 = Math.round(Math.max(region.y0(), region.y1()));
            // Skips regions with zero screen size or zero texture span.
            if (x0 == x1 || y0 == y1 || region.u0() == region.u1() || region.v0() == region.v1()) continue;
            boolean reverseX = region.x0() > region.x1();
            boolean reverseY = region.y0() > region.y1();
            // UVs are divided by the image size to get 0 to 1 coordinates and swapped on reversed
            // axes to mirror the image; u 0 to 16 on a 32-wide image gives 0 to 0.5, or 0.5 to 0
            // when x0 > x1.
            graphics.innerBlit(RenderPipelines.GUI_TEXTURED, image.id, x0, x1, y0, y1,
                    (reverseX ? region.u1() : region.u0()) / image.width,
                    (reverseX ? region.u0() : region.u1()) / image.width,
                    (reverseY ? region.v1() : region.v0()) / image.height,
                    (reverseY ? region.v0() : region.v1()) / image.height,
                    color);
        }
    }

}
