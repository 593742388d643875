/*
 * Moves Realm world archives and packs between a local file and the download or upload address
 * that a prior Realms response supplies, together with that response's bearer token. Each transfer
 * runs on the common async pool through one shared HttpClient and reports failure as a
 * CompletionException. Downloads stream into a temporary file beside the target and are moved into
 * place only after a 2xx status. Uploads are checked locally before any request is sent.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.zip.ZipFile;

public final class BedrockRealmTransfer {
    /**
     * Only the connection gets 15 seconds; each request sets its own 15-minute overall timeout in
     * request().
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    private BedrockRealmTransfer() {
    }

    /**
     * Refuses an existing target. Writing to a temporary file in the same directory keeps a failed
     * transfer from leaving a partial file under the final name.
     */
    public static CompletableFuture<Path> download(final JsonObject response, final Path destination) {
        return CompletableFuture.supplyAsync(() -> {
            Path temporary = null;
            try {
                final Path target = destination.toAbsolutePath().normalize();
                if (Files.exists(target)) throw new IOException("Choose a filename that does not already exist");
                Files.createDirectories(target.getParent());
                temporary = Files.createTempFile(target.getParent(), ".realm-download-", ".part");
                final HttpRequest request = request(BedrockRealmData.result(response), "downloadUrl")
                        .GET().build();
                final HttpResponse<InputStream> download =
                        HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (final InputStream source = download.body();
                     final OutputStream output = Files.newOutputStream(temporary)) {
                    // Checked after the body stream is opened but before any byte is copied, so an
                    // error status leaves only the temporary file, which finally deletes.
                    check(download.statusCode());
                    source.transferTo(output);
                }
                // This move does not replace an existing file, so a target created during the
                // download makes it fail.
                Files.move(temporary, target);
                return target;
            } catch (final IOException | InterruptedException error) {
                // Restores the interrupt flag before wrapping, so code further up can still see
                // the interruption.
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new CompletionException(error);
            } finally {
                if (temporary != null) {
                    try {
                        // After a successful move the temporary file no longer exists, so this is
                        // then a no-op.
                        Files.deleteIfExists(temporary);
                    } catch (final IOException ignored) {
                        // Cleanup of the temporary file is best effort.
                    }
                }
            }
        });
    }

    public static CompletableFuture<Void> upload(final JsonObject response, final Path source) {
        return upload(response, source, true);
    }

    public static CompletableFuture<Void> uploadPack(final JsonObject response, final Path source) {
        return upload(response, source, false);
    }

    /**
     * World uploads must pass validateWorld, and packs are passed to BedrockRealmPack.read; if
     * either throws, no request is sent.
     */
    private static CompletableFuture<Void> upload(final JsonObject response, final Path source, final boolean world) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (world) validateWorld(source);
                else BedrockRealmPack.read(source);
                final HttpRequest request = request(BedrockRealmData.result(response), "uploadUrl")
                        .header("Content-Type", "application/octet-stream")
                        .POST(HttpRequest.BodyPublishers.ofFile(source)).build();
                final HttpResponse<Void> upload = HTTP.send(request, HttpResponse.BodyHandlers.discarding());
                check(upload.statusCode());
            } catch (final IOException | InterruptedException error) {
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new CompletionException(error);
            }
        });
    }

    /**
     * Requires level.dat at the archive root and at least one entry under db/, and rejects names
     * that start with "/" or contain "../" or a backslash.
     */
    static void validateWorld(final Path source) throws IOException {
        if (!Files.isRegularFile(source)) throw new IOException("Choose an exported Bedrock world archive");
        try (final ZipFile archive = new ZipFile(source.toFile())) {
            if (archive.getEntry("level.dat") == null ||
                    archive.stream().noneMatch(entry -> entry.getName().startsWith("db/"))) {
                throw new IOException("This archive does not contain a Bedrock world");
            }
            if (archive.stream().anyMatch(entry -> entry.getName().startsWith("/") ||
                    entry.getName().contains("../") || entry.getName().contains("\\"))) {
                throw new IOException("The world archive contains an invalid path");
            }
        }
    }

    /**
     * Accepts only an https URI with a host and with no user info or fragment, and requires a
     * non-blank token from the same result object.
     */
    private static HttpRequest.Builder request(final JsonObject data, final String key) {
        final URI uri = URI.create(BedrockRealmData.text(data, key));
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null ||
                uri.getUserInfo() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Realms returned an invalid transfer address");
        }
        final String token = BedrockRealmData.text(data, "token");
        if (token.isBlank()) throw new IllegalArgumentException("Realms returned no transfer token");
        return HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(15))
                .header("Authorization", "Bearer " + token)
                .header("Client-Version", "1.26.51")
                .header("X-ClientPlatform", "Windows")
                .header("X-NetworkProtocolVersion", Integer.toString(2193));
    }

    private static void check(final int status) throws IOException {
        // Integer division keeps only the first digit, so 200 and 204 pass while 302 and 404 fail.
        if (status / 100 != 2) throw new IOException("Realm transfer returned HTTP " + status);
    }
}
