/*
 * Loads, checks and indexes the Bedrock asset library packed as zip archives among this add-on's
 * classpath resources. load reads the JSON manifest, then readFiles opens each listed archive,
 * checks its SHA-256 and its file and byte counts, and merges all entries into one path-to-bytes
 * map. requireLibrary then checks the vanilla resource stack and the player, sound, particle and
 * item resources, and index groups persona pieces and builds the Contents record. The result is
 * cached in a static field under the class lock, so later calls reuse it, and a failed call leaves
 * the cache empty so the next call tries again.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Verified visual resources shipped inside the connector.
final class BedrockBuiltinAssets {
    /**
     * Value that the top-level manifest.json from the archives must declare as header.uuid; index
     * rejects any other value.
     */
    private static final String PACK_ID = "2099de18-429a-465a-a49b-fc4710a17bb3";
    private static final String ROOT = "/assets/viafabricplus-bedrock/builtin/";
    /**
     * Size limits: readers take one byte beyond a limit, so oversized data shows up as a length
     * over the limit and is rejected instead of being silently cut short.
     */
    private static final int MAX_ARCHIVE_BYTES = 64 * 1024 * 1024;
    static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final int MAX_LOGICAL_FILES = 32_768;
    static final int MAX_TOTAL_BYTES = 256 * 1024 * 1024;
    /**
     * Cached result of load, read and written only inside the static synchronized load.
     */
    private static Contents bundled;

    private BedrockBuiltinAssets() {
    }

    static synchronized Contents load() throws IOException {
        if (bundled == null) {
            JsonObject manifest;
            try (InputStream input = openResource("manifest.json")) {
                // Reading 8 MiB plus one byte lets json tell an oversized manifest apart from one
                // that is exactly at the 8 MiB limit.
                manifest = json(input.readNBytes(8 * 1024 * 1024 + 1));
            }
            Map<String, byte[]> files = readFiles(manifest, "1.26.51", BedrockBuiltinAssets::openResource);
            String version = manifest.get("version").getAsString();
            // The library is checked before index, so a package with an incomplete vanilla stack
            // is never cached.
            requireLibrary(files, version);
            bundled = index(version, files);
        }
        return bundled;
    }

    /**
     * Returns an unmodifiable map of every archive entry path to its bytes. Missing or wrongly
     * typed manifest fields raise runtime exceptions from Gson, and these are rethrown at the end
     * as IOException, so callers only ever see IOException.
     */
    static Map<String, byte[]> readFiles(JsonObject manifest, String protocolVersion, ResourceOpener resources) throws IOException {
        try {
            String version = manifest.get("version").getAsString();
            if (manifest.get("format").getAsInt() != 1
                || !protocolVersion.equals(manifest.get("protocolVersion").getAsString())
                || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")
                || !version.startsWith(protocolVersion + ".")) {
                throw new IOException("Bundled Bedrock assets do not match the target version");
            }
            int expectedFiles = manifest.get("files").getAsInt();
            long expectedBytes = manifest.get("expandedBytes").getAsLong();
            JsonArray archives = manifest.getAsJsonArray("archives");
            // Manifest totals are bounded before any archive is read, and these totals also bound
            // how many entries and bytes are later accepted.
            if (expectedFiles < 1 || expectedFiles > MAX_LOGICAL_FILES
                || expectedBytes < 0 || expectedBytes > MAX_TOTAL_BYTES
                || archives.isEmpty() || archives.size() > 16) {
                throw new IOException("Invalid bundled Bedrock asset limits");
            }

            Map<String, byte[]> files = new LinkedHashMap<>();
            Set<String> names = new HashSet<>();
            long total = 0;
            for (JsonElement element : archives) {
                JsonObject archive = element.getAsJsonObject();
                String name = archive.get("name").getAsString();
                // Names must look like "builtin-07.zip", and the set rejects an archive listed
                // twice.
                if (!name.matches("builtin-[0-9]{2}\\.zip") || !names.add(name)) {
                    throw new IOException("Invalid bundled Bedrock archive name");
                }
                byte[] bytes;
                try (InputStream input = resources.open(name)) {
                    if (input == null) {
                        throw new IOException("Missing bundled Bedrock archive: " + name);
                    }
                    bytes = input.readNBytes(MAX_ARCHIVE_BYTES + 1);
                }
                // hash yields lower-case hex, so the manifest's sha256 must be lower-case to
                // match.
                if (bytes.length > MAX_ARCHIVE_BYTES || !hash(bytes).equals(archive.get("sha256").getAsString())) {
                    throw new IOException("Bundled Bedrock archive checksum mismatch");
                }
                // Counts taken before this archive, so its own share can be compared with its
                // manifest entry afterwards.
                int previousFiles = files.size();
                long previousBytes = total;
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        // Directory entries such as "dir/" already fail validPath because of their
                        // empty last segment, so archives must contain file entries only.
                        validPath(entry.getName());
                        // Stopping once the declared file count is reached keeps a bad archive
                        // from adding entries beyond the manifest total.
                        if (entry.isDirectory() || files.size() >= expectedFiles) {
                            throw new IOException("Invalid bundled Bedrock archive entry");
                        }
                        byte[] content = zip.readNBytes(MAX_FILE_BYTES + 1);
                        // The running total is updated before the check, so the entry that pushes
                        // it past expectedBytes is the one rejected; putIfAbsent also rejects a
                        // path repeated in another archive.
                        total += content.length;
                        if (content.length > MAX_FILE_BYTES || total > expectedBytes
                            || files.putIfAbsent(entry.getName(), content) != null) {
                            throw new IOException("Invalid bundled Bedrock asset size or duplicate entry");
                        }
                    }
                }
                if (files.size() - previousFiles != archive.get("files").getAsInt()
                    || total - previousBytes != archive.get("expandedBytes").getAsLong()) {
                    throw new IOException("Incomplete bundled Bedrock archive");
                }
            }
            // Every archive may match its own entry while their sum still differs from the
            // top-level totals, so both levels are checked.
            if (files.size() != expectedFiles || total != expectedBytes) {
                throw new IOException("Incomplete bundled Bedrock resource library");
            }
            // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the
            // archive order is not kept.
            return Map.copyOf(files);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid bundled Bedrock manifest", invalid);
        }
    }

    /**
     * Unlike the ResourceOpener contract, this opener never returns null; a missing resource
     * becomes an IOException naming the file.
     */
    private static InputStream openResource(String name) throws IOException {
        InputStream input = BedrockBuiltinAssets.class.getResourceAsStream(ROOT + name);
        if (input == null) {
            throw new IOException("The add-on does not include " + name);
        }
        return input;
    }

    static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * A null array, as files.get returns for an absent path, becomes an IOException, the same as
     * oversized or unparsable metadata.
     */
    private static JsonObject json(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > 8 * 1024 * 1024) {
            throw new IOException("Missing or oversized built-in metadata");
        }
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid built-in metadata", invalid);
        }
    }

    /**
     * Each non-empty *.meta.json outside library/ that has a piece_id becomes one piece. The
     * piece's files are all entries under that metadata file's directory, subdirectories included,
     * keyed relative to it. For example, "personas/hat/hat.meta.json" gives the prefix
     * "personas/hat/", so "personas/hat/tex/a.png" is stored as "tex/a.png".
     */
    static Contents index(String version, Map<String, byte[]> files) throws IOException {
        try {
            JsonObject manifest = json(files.get("manifest.json"));
            if (!PACK_ID.equals(manifest.getAsJsonObject("header").get("uuid").getAsString())) {
                throw new IOException("The package has a different persona pack");
            }
            Map<UUID, BedrockMarketplaceAssets.Pack> pieces = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                if (entry.getKey().startsWith("library/") || !entry.getKey().endsWith(".meta.json") || entry.getValue().length == 0) {
                    continue;
                }
                JsonObject metadata = json(entry.getValue());
                if (!metadata.has("piece_id")) {
                    continue;
                }
                UUID id = UUID.fromString(metadata.get("piece_id").getAsString());
                String prefix = entry.getKey().substring(0, entry.getKey().lastIndexOf('/') + 1);
                Map<String, byte[]> local = new LinkedHashMap<>();
                files.forEach((name, bytes) -> {
                    if (name.startsWith(prefix)) {
                        local.put(name.substring(prefix.length()), bytes);
                    }
                });
                if (pieces.putIfAbsent(id, new BedrockMarketplaceAssets.Pack(id.toString(), Map.copyOf(local))) != null) {
                    throw new IOException("Duplicate built-in persona piece");
                }
            }
            if (pieces.isEmpty()) {
                throw new IOException("The package has no built-in persona pieces");
            }
            // All piece textures are decoded once to enforce a shared pixel budget, and a texture
            // with a tint map counts twice. A 1024x1024 tinted texture adds 2,097,152, so eight of
            // them reach exactly 16,777,216, which is allowed, and a ninth fails.
            long pixels = 0;
            for (Map.Entry<UUID, BedrockMarketplaceAssets.Pack> piece : pieces.entrySet()) {
                for (BedrockPersonaSources.Texture texture : BedrockPersonaSources.read(piece.getValue())) {
                    pixels += (long) texture.image().getWidth() * texture.image().getHeight()
                        * (texture.tintMap() == null ? 1 : 2);
                    if (pixels > 16L * 1024 * 1024) {
                        throw new IOException("Decoded persona textures exceed the size limit");
                    }
                }
            }
            return new Contents(version, Map.copyOf(files), Map.copyOf(pieces), BedrockResourceLibrary.read(files));
        } catch (RuntimeException e) {
            throw new IOException("Invalid built-in persona metadata", e);
        }
    }

    /**
     * A version "a.b.c.d" names the overlay pack "vanilla_a.b.c", which packName must accept and
     * the library must contain next to "vanilla" and "vanilla_base".
     */
    private static void requireLibrary(Map<String, byte[]> files, String version) throws IOException {
        String[] parts = version.split("\\.");
        if (parts.length != 4 || !BedrockResourceLibrary.packName("vanilla_" + String.join(".", Arrays.copyOf(parts, 3)))) {
            throw new IOException("Invalid persona package version");
        }
        BedrockResourceLibrary library = BedrockResourceLibrary.read(files);
        String latest = "vanilla_" + String.join(".", Arrays.copyOf(parts, 3));
        if (!library.packNames().containsAll(List.of("vanilla", "vanilla_base", latest))) {
            throw new IOException("The cache is missing the versioned vanilla resource stack");
        }
        for (String pack : library.packNames()) {
            JsonObject manifest = json(files.get("library/" + pack + "/manifest.json"));
            JsonObject header = manifest.getAsJsonObject("header");
            // vanilla_base must declare one header uuid, and every other pack, vanilla and the
            // overlays, must declare the other.
            String expected = pack.equals("vanilla_base") ? "9ae3d2cc-7811-404c-b578-cb27689c8ac5"
                : "0575c61f-a5da-4b7f-9961-ffda2908861e";
            if (!expected.equals(header.get("uuid").getAsString())) {
                throw new IOException("The package has a different vanilla resource pack");
            }
            if (!pack.equals("vanilla") && !pack.equals("vanilla_base")) {
                // Missing parts of the directory version count as zero: "vanilla_1.21" must
                // declare [1, 21, 0], and "vanilla_1.21.60" must declare [1, 21, 60].
                String[] packVersion = pack.substring("vanilla_".length()).split("\\.");
                JsonArray declared = header.getAsJsonArray("version");
                if (declared.size() != 3) {
                    throw new IOException("Invalid vanilla overlay version");
                }
                for (int part = 0; part < 3; part++) {
                    if (declared.get(part).getAsInt() != (part < packVersion.length
                        ? Integer.parseInt(packVersion[part]) : 0)) {
                        throw new IOException("The vanilla overlay version does not match its directory");
                    }
                }
            }
        }
        // Only the base vanilla pack is checked for these files, and an empty file counts as
        // missing.
        for (String path : List.of("models/mobs.json", "entity/player.entity.json",
            "animations/player.animation.json", "animation_controllers/player.animation_controllers.json",
            "render_controllers/player.render_controllers.json", "sounds/sound_definitions.json",
            "sounds.json", "texts/en_US.lang")) {
            byte[] bytes = files.get("library/vanilla/" + path);
            if (bytes == null || bytes.length == 0) {
                throw new IOException("The cache is missing a required player resource: " + path);
            }
        }
        if (!hasResource(files, "sounds/", ".fsb", ".ogg", ".wav")
            || !hasResource(files, "particles/", ".json")
            || !hasResource(files, "textures/particle/", ".png", ".tga")) {
            throw new IOException("The cache is missing the animation effect library");
        }
        if (!hasResource(files, "textures/items/", ".png", ".jpg", ".tga")) {
            throw new IOException("The cache is missing the vanilla image library");
        }
    }

    /**
     * True when any non-empty file under library/vanilla/ plus the directory, at any depth, ends
     * with one of the extensions.
     */
    private static boolean hasResource(Map<String, byte[]> files, String directory, String... extensions) {
        return files.entrySet().stream().anyMatch(entry -> entry.getValue().length > 0
            && entry.getKey().startsWith("library/vanilla/" + directory)
            && Arrays.stream(extensions).anyMatch(entry.getKey()::endsWith));
    }

    /**
     * Rejects absolute paths, backslashes, colons, NUL and any empty, "." or ".." segment; the
     * split limit of -1 keeps trailing empty segments, so "a/" and "a//b" both fail.
     */
    static void validPath(String name) throws IOException {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":") || name.contains("\0")
            || Arrays.stream(name.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))) {
            throw new IOException("Invalid persona asset path");
        }
    }

    @FunctionalInterface
    interface ResourceOpener {
        InputStream open(String name) throws IOException;
    }

    /**
     * files and pieces are unmodifiable copies, and library is parsed from the same file map.
     */
    record Contents(String version, Map<String, byte[]> files, Map<UUID, BedrockMarketplaceAssets.Pack> pieces,
                    BedrockResourceLibrary library) {
        JsonObject model(String identifier) throws IOException {
            return library.model(identifier);
        }

        BedrockSoundBank.Audio sound(String path) throws IOException {
            return BedrockSoundFile.read(library.sound(path));
        }

        ResolvedSound soundEvent(String name, IntUnaryOperator random,
                                 float volume, float pitch, boolean forceNonpositional) throws IOException {
            return library.soundEvent(name, random, volume, pitch, forceNonpositional);
        }

        record ResolvedSound(BedrockSoundEvent event, BedrockSoundEvent.Selection selection,
                             BedrockSoundBank.Audio audio) {
        }

        JsonObject particle(String path) throws IOException {
            // The path is checked for a safe shape and restricted to JSON files under particles/
            // before any lookup.
            validPath(path);
            if (!path.startsWith("particles/") || !path.endsWith(".json")) {
                throw new IOException("Invalid built-in particle path");
            }
            return BedrockParticleDefinition.read(library.file(path));
        }

        BedrockMarketplaceAssets.Pack piece(String id) throws IOException {
            // A malformed id and an unknown id both end as IOException, with different messages.
            try {
                BedrockMarketplaceAssets.Pack piece = pieces.get(UUID.fromString(id));
                if (piece == null) {
                    throw new IOException("The built-in persona piece is missing from this game version");
                }
                return piece;
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Invalid built-in persona identity", invalid);
            }
        }
    }
}
