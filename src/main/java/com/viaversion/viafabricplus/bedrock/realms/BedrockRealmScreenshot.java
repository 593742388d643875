/*
 * Uploads a local image as a realm screenshot. It first reads and checks the file off the calling
 * thread, then asks the media service through the given transport to create a screenshot. It PUTs
 * the same bytes to both upload URLs that service returns, and only then publishes. The future
 * completes with a path built from the xuid and the returned content id. Every returned URL is
 * checked against a fixed host before use, and failures at any step complete the future
 * exceptionally instead of throwing to the caller.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

final class BedrockRealmScreenshot {
    /**
     * 20 × 1,048,576 = 20,971,520 bytes.
     */
    private static final int MAX_BYTES = 20 * 1_048_576;
    // Appended to the upload URL so the whole image is sent as a single block.
    private static final String BLOCK = "&comp=block&blockId=QmxvY2tJZDAwMDAwMDE=";
    /**
     * Shared client used only for the block PUTs; the create and publish calls go through the
     * transport.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    private BedrockRealmScreenshot() {
    }

    static CompletableFuture<String> upload(
        BedrockAuthManager account,
        Path path,
        String xuid,
        BedrockRealmHttp.Transport transport
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final long size = Files.size(path);
                // Checking the size first rejects empty or oversized files before any bytes are
                // read.
                if (size <= 0 || size > MAX_BYTES) throw new IOException("Choose a screenshot smaller than 20 MB");
                final byte[] bytes;
                try (InputStream source = Files.newInputStream(path)) {
                    // Reading one byte past the limit lets the next check catch a file that grew
                    // after the size check, without loading all of it.
                    bytes = source.readNBytes(MAX_BYTES + 1);
                }
                if (bytes.length > MAX_BYTES) throw new IOException("Screenshot is too large");

                final JsonObject metadata = new JsonObject();
                try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                    final Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                    // The reader is chosen from the image bytes themselves, not from the file
                    // name.
                    if (!readers.hasNext()) throw new IOException("The screenshot is not a supported image");
                    final ImageReader reader = readers.next();
                    try {
                        reader.setInput(input);
                        final int width = reader.getWidth(0);
                        final int height = reader.getHeight(0);
                        // The long multiply avoids int overflow, and 16,777,216 is 4096 × 4096:
                        // for example, 5000 × 4000 = 20,000,000 is rejected.
                        if (width <= 0 || height <= 0 || (long) width * height > 16_777_216) {
                            throw new IOException("Screenshot dimensions are too large");
                        }
                        metadata.addProperty("resolutionHeight", height);
                        metadata.addProperty("resolutionWidth", width);
                    } finally {
                        // Disposing in finally frees the reader even when reading the dimensions
                        // fails.
                        reader.dispose();
                    }
                }
                metadata.addProperty("titleId", account.getXblTitleToken().getUpToDate().getTitleId());
                metadata.addProperty("creationType", "UserGenerated");
                final JsonObject body = new JsonObject();
                // One block each for content and thumbnail, matching the single PUT that block
                // sends per URL.
                body.addProperty("expectedBlocks", 1);
                body.addProperty("fileSize", bytes.length);
                body.addProperty("thumbnailNumBlocks", 1);
                body.addProperty("thumbnailFileSize", bytes.length);
                body.add("initialMetadata", metadata);
                return new Image(bytes, body);
            } catch (IOException error) {
                // Wrapping in CompletionException fails the future with the IOException as its
                // cause.
                throw new CompletionException(error);
            }
        }).thenCompose(image -> transport.send(new BedrockRealmHttp.Request(
            BedrockRealmHttp.Endpoint.MEDIA_CREATE, "POST", "screenshots/create", image.body()
        )).thenCompose(json -> {
            final JsonObject response = json.getAsJsonObject();
            final String id = BedrockRealmData.text(response, "contentId");
            // The id is limited to 1–256 letters, digits, underscores and hyphens because it is
            // spliced into the returned path.
            if (!id.matches("[A-Za-z0-9_-]{1,256}")) {
                throw new IllegalStateException("MediaHub returned an invalid screenshot ID");
            }
            final String publish = publishPath(BedrockRealmData.text(response, "publishUri"));
            // Both uploads run at once. If either fails, allOf fails and publishing is skipped.
            return CompletableFuture.allOf(
                block(BedrockRealmData.text(response, "contentUploadUri"), image.bytes()),
                block(BedrockRealmData.text(response, "thumbnailUploadUri"), image.bytes())
            ).thenCompose(v -> transport.send(new BedrockRealmHttp.Request(
                BedrockRealmHttp.Endpoint.MEDIA_PUBLISH, "POST", publish, null
            ))).thenApply(element -> "screenshotsmetadata.xboxlive.com/users/xuid("
                + xuid + ")/scids/00000000-0000-0000-0000-000000000000/screenshots/" + id);
        }));
    }

    /**
     * Accepts only https URLs on the fixed publish host with no user info, explicit port or
     * fragment. It returns them relative to the MEDIA_PUBLISH base for the transport;
     * URI.relativize returns the URI unchanged when it is not under that base.
     */
    static String publishPath(String value) {
        final URI uri = URI.create(value);
        if (!"https".equals(uri.getScheme())
            || !"mediahub.xboxlive.com".equals(uri.getHost())
            || uri.getRawUserInfo() != null
            || uri.getPort() != -1
            || uri.getFragment() != null) {
            throw new IllegalArgumentException("Invalid screenshot publish service");
        }
        return BedrockRealmHttp.Endpoint.MEDIA_PUBLISH.base.relativize(uri).toString();
    }

    /**
     * The URL must already carry a query, because BLOCK starts with "&" and is appended as raw
     * text; a URL without one is rejected.
     */
    static URI blockUri(String value) {
        final URI uri = URI.create(value);
        if ("https".equals(uri.getScheme())
            && uri.getHost() != null
            && uri.getHost().endsWith(".blob.core.windows.net")
            && uri.getRawUserInfo() == null
            && uri.getPort() == -1
            && uri.getFragment() == null
            && uri.getRawQuery() != null) {
            return URI.create(value + BLOCK);
        }
        throw new IllegalArgumentException("Invalid screenshot upload service");
    }

    /**
     * Each PUT has a 60-second timeout and its response body is discarded. Any non-2xx status
     * fails the future, for example 403, since 403 / 100 = 4.
     */
    private static CompletableFuture<Void> block(String url, byte[] bytes) {
        final HttpRequest request = HttpRequest.newBuilder(blockUri(url))
            .timeout(Duration.ofSeconds(60))
            .header("x-ms-date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
            .header("x-ms-version", "2015-12-11")
            .header("x-xbl-contract-version", "3")
            .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes))
            .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding()).thenAccept(response -> {
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("Screenshot upload returned HTTP " + response.statusCode());
            }
        });
    }

    /**
     * Carries the bytes and the create-request body from the file-reading stage to the upload
     * stages.
     */
    private record Image(byte[] bytes, JsonObject body) {
    }
}
