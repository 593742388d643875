/*
 * Loads a Bedrock skin pack from a zip archive or from an in-memory map of names to bytes,
 * enforcing limits on file count, total size and per-file size, and turns each usable entry of
 * skins.json into a Skin. The zip path checks every entry, reads all files into a map within a
 * shared byte budget, and then takes the same map-based path as callers that already hold the
 * files. That path finds the single pack root, requires a skin_pack module in the manifest and
 * resolves names through texts/en_US.lang. It also builds a BedrockClassicModel for non-standard
 * geometry and a BedrockClassicOptions for each entry. The pack keeps all file bytes, and image
 * and cape decode textures on demand through BedrockAppearanceStore, only for skins of this pack.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// A bounded Bedrock skin pack containing classic skin entries and their PNG texture bytes.
public record BedrockClassicSkinPack(
        String name,
        List<Skin> skins,
        Map<String, byte[]> files
) {
    /**
     * texture and cape hold full paths that include the pack root, model is null for standard
     * humanoid geometry, and index is the entry's position in skins.json counting skipped entries.
     */
    public record Skin(
            String name,
            String texture,
            boolean slim,
            BedrockClassicModel model,
            BedrockClassicOptions options,
            String cape,
            String packId,
            String localizationName,
            int index
    ) {
        /**
         * Empty when either part is blank; otherwise a localization name of "Steve" gives
         * "<packId>_Steve".
         */
        public String skinId() {
            return packId.isBlank() || localizationName.isBlank() ? "" : packId + "_" + localizationName;
        }

        /**
         * Uses the skins.json position, so the entry at index 3 gives "<packId>.3" even when
         * earlier entries were skipped.
         */
        public String recipeId() {
            return packId.isBlank() ? "" : packId + "." + index;
        }
    }

    /**
     * 64 MiB for the archive file and for the summed expanded contents, 1 MiB for each JSON or
     * lang file, and 8 MiB for each texture when decoding.
     */
    private static final int MAX_ARCHIVE_BYTES = 67108864;
    private static final int MAX_METADATA_BYTES = 1048576;
    private static final int MAX_SKIN_BYTES = 8388608;

    /**
     * List.copyOf and Map.copyOf give immutable collections, so later changes to the caller's list
     * or map do not reach the pack.
     */
    public BedrockClassicSkinPack {
        skins = List.copyOf(skins);
        files = Map.copyOf(files);
    }

    public static BedrockClassicSkinPack read(final Path archive) throws IOException {
        return read(archive, ignored -> null);
    }

    public static BedrockClassicSkinPack read(
            final Path archive,
            final BedrockClassicModel.ModelSource models
    ) throws IOException {
        // The compressed file size is checked before opening; expanded sizes are limited
        // separately.
        if (!Files.isRegularFile(archive) || Files.size(archive) > MAX_ARCHIVE_BYTES) {
            throw new IOException("The skin pack is missing or too large");
        }
        try (final ZipFile zip = new ZipFile(archive.toFile())) {
            // Runs before any data is read, so declared names and sizes are checked first.
            validateEntries(zip);
            final Map<String, byte[]> files = new HashMap<>();
            // Shared budget: each read may use only what remains. For example, after a 40 MiB file
            // and a 20 MiB file, only 4 MiB is left for the rest. This bounds the bytes actually
            // read even when declared sizes are understated.
            int remaining = MAX_ARCHIVE_BYTES;
            // Directory entries are skipped. Duplicate names were already refused, so a lookup by
            // name finds this same entry.
            for (final ZipEntry entry : zip.stream().filter(candidate -> !candidate.isDirectory()).toList()) {
                final byte[] value = bytes(zip, entry.getName(), remaining);
                remaining -= value.length;
                files.put(entry.getName(), value);
            }
            // The archive's file name becomes the fallback pack name when the localized name is
            // blank.
            return read(archive.getFileName().toString(), files, models);
        }
    }

    public static BedrockClassicSkinPack read(
            final String fallbackName,
            final Map<String, byte[]> files,
            final BedrockClassicModel.ModelSource models
    ) throws IOException {
        // The public map-based entry point never enables capes; only readAccountPack does.
        return read(fallbackName, files, models, false);
    }

    static BedrockClassicSkinPack readAccountPack(
            final String fallbackName,
            final Map<String, byte[]> files,
            final BedrockClassicModel.ModelSource models
    ) throws IOException {
        return read(fallbackName, files, models, true);
    }

    private static BedrockClassicSkinPack read(
            final String fallbackName,
            final Map<String, byte[]> files,
            final BedrockClassicModel.ModelSource models,
            final boolean fabricPlusAccountPack
    ) throws IOException {
        // Map input is checked here too, because callers may supply files that never went through
        // the zip checks.
        validateFiles(files);
        try {
            final String root = packRoot(files);
            // All pack files are looked up relative to this root, for example "MyPack/" for
            // "MyPack/manifest.json".
            final JsonObject manifest = json(files, root + "manifest.json");
            if (!isSkinPack(manifest)) {
                throw new IOException("The archive is not a Bedrock skin pack");
            }
            final JsonObject descriptor = json(files, root + "skins.json");
            final String packId = manifest.has("header") && manifest.get("header").isJsonObject()
                    ? string(manifest.getAsJsonObject("header"), "uuid") : "";
            // UUID.fromString rejects malformed ids with an IllegalArgumentException, which the
            // catch below wraps. toString yields the lowercase canonical form, so ids that differ
            // only in hex case give the same skinId.
            final String canonicalPackId = packId.isBlank() ? "" : UUID.fromString(packId).toString();
            final JsonObject geometryDocument = !files.containsKey(root + "geometry.json")
                    ? null : json(files, root + "geometry.json");
            final String localizationKey = string(descriptor, "localization_name");
            final Map<String, String> locale = translations(files, root);
            // A missing translation falls back to the raw localization key; if that is blank too,
            // fallbackName is used at the end.
            final String packName = locale.getOrDefault("skinpack." + localizationKey, localizationKey);
            final List<Skin> entries = new ArrayList<>();
            final JsonArray skinEntries = descriptor.has("skins") && descriptor.get("skins").isJsonArray()
                    ? descriptor.getAsJsonArray("skins") : new JsonArray();
            for (int index = 0; index < skinEntries.size(); index++) {
                final JsonElement element = skinEntries.get(index);
                // Non-object entries are skipped silently, and their positions still count in
                // index.
                if (!element.isJsonObject()) {
                    continue;
                }
                final JsonObject entry = element.getAsJsonObject();

                // Standard humanoid geometry needs no model unless the pack defines it itself.
                final String geometryReference = string(entry, "geometry");
                final boolean standardGeometry = "geometry.humanoid.custom".equals(geometryReference)
                        || "geometry.humanoid.customSlim".equals(geometryReference);
                // Custom geometry is read and checked before the texture, so an invalid model
                // fails the whole pack even when a missing texture would have skipped the entry.
                // Without geometry.json, "{}" is passed; it has no geometry array, so
                // BedrockClassicModel takes its legacy route.
                final BedrockClassicModel model = standardGeometry
                        && !definesGeometry(geometryDocument, geometryReference)
                        ? null
                        : BedrockClassicModel.read(
                                geometryDocument == null ? "{}" : geometryDocument.toString(),
                                geometryReference,
                                models
                        );

                final String texture = string(entry, "texture");
                // Entries whose texture fails the path check, is not a PNG or is absent from the
                // pack are skipped rather than failing the pack.
                if (!safePath(texture) || !texture.endsWith(".png") || !files.containsKey(root + texture)) {
                    continue;
                }

                final String entryKey = string(entry, "localization_name");
                final String name = locale.getOrDefault("skin." + localizationKey + "." + entryKey, entryKey);
                // Capes are only taken from account packs.
                final String cape = fabricPlusAccountPack ? capePath(string(entry, "cape"), root, files) : null;
                // The display name falls back to the texture path. slim is decided by the
                // reference suffix, so a custom geometry whose identifier ends in "customSlim"
                // also counts as slim.
                entries.add(new Skin(
                        name.isBlank() ? texture : name,
                        root + texture, geometryReference.endsWith("customSlim"), model,
                        BedrockClassicOptions.read(entry, model), cape,
                        canonicalPackId, entryKey, index
                ));
                // Checked after adding, so the 257th accepted skin throws.
                if (entries.size() > 256) {
                    throw new IOException("The skin pack contains too many skins");
                }
            }
            if (entries.isEmpty()) {
                throw new IOException("The skin pack has no supported Classic Skins");
            }
            return new BedrockClassicSkinPack(packName.isBlank() ? fallbackName : packName, entries, files);
        } catch (final RuntimeException e) {
            throw new IOException("The skin pack metadata is invalid", e);
        }
    }

    public BufferedImage image(final Skin skin) throws IOException {
        // Membership uses record equality over all components, so only a Skin equal to one held by
        // this pack is accepted.
        if (!skins.contains(skin)) {
            throw new IOException("The skin is not in this pack");
        }
        // Standard-geometry skins go through readSkin and custom-model skins through readTexture;
        // each gets at most 8 MiB of bytes.
        return skin.model() == null
                ? BedrockAppearanceStore.readSkin(bytes(files, skin.texture(), MAX_SKIN_BYTES))
                : BedrockAppearanceStore.readTexture(bytes(files, skin.texture(), MAX_SKIN_BYTES));
    }

    public BufferedImage cape(final Skin skin) throws IOException {
        if (!skins.contains(skin)) {
            throw new IOException("The skin is not in this pack");
        }
        // Returns null when the entry has no cape, which includes every skin from a non-account
        // pack.
        return skin.cape() == null
                ? null
                : BedrockAppearanceStore.readCape(bytes(files, skin.cape(), MAX_SKIN_BYTES));
    }

    private static String capePath(
            final String reference,
            final String root,
            final Map<String, byte[]> files
    ) {
        // References of 1024 UTF-8 bytes or more are ignored.
        if (reference.getBytes(StandardCharsets.UTF_8).length >= 1024) {
            return null;
        }
        // Only the final segment after the last '/' or '\' is kept, so "textures/cape.png"
        // resolves to root + "cape.png" and the cape must sit directly in the pack root.
        // lastIndexOf gives -1 when neither separator is present, so the whole reference is kept.
        final String file = reference.substring(Math.max(reference.lastIndexOf('/'), reference.lastIndexOf('\\')) + 1);
        return safePath(file) && file.endsWith(".png") && files.containsKey(root + file)
                ? root + file
                : null;
    }

    /**
     * Matches the same two formats as BedrockClassicModel. Array documents are matched on
     * description.identifier; other documents on a top-level key equal to the identifier or
     * beginning with it followed by ':'. An array element without a description throws, and read
     * wraps the error.
     */
    private static boolean definesGeometry(final JsonObject document, final String identifier) {
        if (document == null) return false;
        if (document.has("minecraft:geometry")) {
            for (final JsonElement element : document.getAsJsonArray("minecraft:geometry")) {
                final JsonObject description = element.getAsJsonObject().getAsJsonObject("description");
                if (identifier.equals(string(description, "identifier"))) {
                    return true;
                }
            }
            return false;
        }
        return document.keySet().stream().anyMatch(key ->
                key.equals(identifier) || key.startsWith(identifier + ":"));
    }

    private static String packRoot(final Map<String, byte[]> files) throws IOException {
        // A root is a directory that holds both manifest.json and skins.json; a pair at the top
        // level gives the root "".
        final List<String> roots = files.keySet().stream()
                .filter(name -> name.equals("manifest.json") || name.endsWith("/manifest.json"))
                .map(name -> name.substring(0, name.length() - "manifest.json".length()))
                .filter(root -> files.containsKey(root + "skins.json"))
                .toList();
        // Zero candidate roots, or more than one, are rejected, so the pack to load is never
        // ambiguous.
        if (roots.size() != 1) {
            throw new IOException("The archive must contain one skin pack manifest and skins.json");
        }
        return roots.getFirst();
    }

    private static void validateEntries(final ZipFile zip) throws IOException {
        // ZipFile.size counts every entry, directories included.
        if (zip.size() > 4096) {
            throw new IOException("The skin pack contains too many files");
        }
        final Set<String> names = new HashSet<>();
        long total = 0L;
        final Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            final String name = entry.getName();
            // Directory names end in '/', which would fail the path check as an empty final
            // segment, so that slash is trimmed first.
            final String path = entry.isDirectory() && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            if (!safePath(path) || !names.add(name)) {
                throw new IOException("The skin pack contains an invalid or duplicate path");
            }
            // getSize returns -1 when no size is declared, and such entries are refused. The
            // running total uses declared sizes; the actual bytes are checked again while reading.
            if (entry.getSize() < 0L || entry.getSize() > MAX_ARCHIVE_BYTES
                    || (total += entry.getSize()) > MAX_ARCHIVE_BYTES) {
                throw new IOException("The expanded skin pack is too large");
            }
        }
    }

    private static void validateFiles(final Map<String, byte[]> files) throws IOException {
        if (files.size() > 4096) {
            throw new IOException("The skin pack contains too many files");
        }
        long total = 0L;
        for (final Map.Entry<String, byte[]> entry : files.entrySet()) {
            if (!safePath(entry.getKey())) {
                throw new IOException("The skin pack contains an invalid path");
            }
            // Summed in a long so that many large arrays cannot overflow before the comparison.
            if ((total += entry.getValue().length) > MAX_ARCHIVE_BYTES) {
                throw new IOException("The expanded skin pack is too large");
            }
        }
    }

    private static byte[] bytes(
            final Map<String, byte[]> files,
            final String name,
            final int maximum
    ) throws IOException {
        final byte[] value = files.get(name);
        if (value == null || value.length > maximum) {
            throw new IOException("Missing or oversized " + name + " in skin pack");
        }
        return value;
    }

    private static boolean safePath(final String path) {
        // Rejects blank and absolute paths and any path containing a backslash or a colon.
        if (path.isBlank() || path.startsWith("/") || path.contains("\\") || path.contains(":")) {
            return false;
        }
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" fail along with "." and
        // ".." segments.
        for (final String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSkinPack(final JsonObject manifest) {
        if (!manifest.has("modules") || !manifest.get("modules").isJsonArray()) {
            return false;
        }
        for (final JsonElement module : manifest.getAsJsonArray("modules")) {
            // One module of type skin_pack is enough; other modules are allowed.
            if (module.isJsonObject() && "skin_pack".equals(string(module.getAsJsonObject(), "type"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject json(
            final Map<String, byte[]> files,
            final String name
    ) throws IOException {
        try {
            // A missing file, or one over 1 MiB, throws an IOException from bytes that passes
            // through; only parse errors and non-object roots are caught and renamed.
            return JsonParser.parseString(new String(
                    bytes(files, name, MAX_METADATA_BYTES),
                    StandardCharsets.UTF_8
            )).getAsJsonObject();
        } catch (final RuntimeException e) {
            throw new IOException("Invalid " + name + " in skin pack", e);
        }
    }

    private static Map<String, String> translations(
            final Map<String, byte[]> files,
            final String root
    ) throws IOException {
        // Only the en_US file is read; without it every name falls back to its raw key.
        if (!files.containsKey(root + "texts/en_US.lang")) {
            return Map.of();
        }
        final Map<String, String> values = new HashMap<>();
        final String text = new String(
                bytes(files, root + "texts/en_US.lang", MAX_METADATA_BYTES),
                StandardCharsets.UTF_8
        );
        // \R splits on any kind of line break. separator > 0 skips lines with no '=' or with an
        // empty key, and lines starting with '#' are comments. Keys and values are trimmed, and a
        // repeated key keeps its last value.
        for (final String line : text.split("\\R")) {
            final int separator = line.indexOf('=');
            if (separator > 0 && !line.startsWith("#")) {
                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
        return values;
    }

    private static byte[] bytes(
            final ZipFile zip,
            final String name,
            final int maximum
    ) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        // The declared size is checked first; then at most maximum + 1 bytes are read, so a stream
        // longer than the limit is caught without reading all of it.
        if (entry == null || entry.isDirectory() || entry.getSize() > maximum) {
            throw new IOException("Missing or oversized " + name + " in skin pack");
        }
        try (final InputStream input = zip.getInputStream(entry)) {
            final byte[] value = input.readNBytes(maximum + 1);
            if (value.length > maximum) {
                throw new IOException("Oversized " + name + " in skin pack");
            }
            return value;
        }
    }

    private static String string(final JsonObject object, final String name) {
        // Returns "" for absent, null, object or array values; numbers and booleans come back in
        // their string form.
        return object.has(name) && object.get(name).isJsonPrimitive()
                ? object.get(name).getAsString() : "";
    }
}
