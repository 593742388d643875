/*
 * Opens a pack archive, finds and parses its manifest JSON, and reduces it to an ID, a version, a
 * display name, a pack-list kind and subpack labels. read handles the zip and the size cap, then
 * hands the parsed object to parse. parse validates the header, picks the kind from the first
 * recognised module and collects subpack labels, while version normalizes the header version.
 * settings later builds a Realm pack-list entry from those stored fields.
 */
package com.viaversion.viafabricplus.bedrock.realms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/// The manifest of an exported .mcpack archive: which pack it is, whether it holds resources or behavior, and its
/// variants (subpacks); settings() is the pack's entry in a Realm's pack list.
public final class BedrockRealmPack {
    /**
     * Upper bound of 1,048,576 bytes on the manifest text held in memory.
     */
    private static final int MAX_MANIFEST = 1_048_576;
    private final String id;
    private final String version;
    private final String name;
    private final String kind;
    private final List<String> subpacks;

    private BedrockRealmPack(final String id, final String version, final String name, final String kind,
                             final List<String> subpacks) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.kind = kind;
        // List.copyOf keeps an unmodifiable snapshot, so later changes to the caller's list do not
        // reach subpacks().
        this.subpacks = List.copyOf(subpacks);
    }

    /// Reads the manifest.json at the archive's root, or in its single top folder.
    public static BedrockRealmPack read(final Path path) throws IOException {
        // Checked before opening, so a directory or missing path gets this message instead of a
        // ZipFile error.
        if (!Files.isRegularFile(path)) throw new IOException("Choose an exported .mcpack archive");
        final JsonObject manifest;
        try (ZipFile archive = new ZipFile(path.toFile())) {
            // Only a root "manifest.json" or one exactly one folder deep (no slash or backslash in
            // the folder name) qualifies. The shortest name wins, so a root manifest beats
            // "pack/manifest.json".
            final ZipEntry entry = archive.stream()
                    .filter(candidate -> !candidate.isDirectory())
                    .filter(candidate -> candidate.getName().equals("manifest.json")
                            || candidate.getName().matches("[^/\\\\]+/manifest\\.json"))
                    .min(Comparator.comparingInt(candidate -> candidate.getName().length()))
                    .orElseThrow(() -> new IOException("The archive has no pack manifest"));
            try (InputStream input = archive.getInputStream(entry)) {
                // Asking for one byte more than the cap separates a manifest of exactly 1,048,576
                // bytes from a longer one without reading the whole entry.
                final byte[] bytes = input.readNBytes(MAX_MANIFEST + 1);
                if (bytes.length > MAX_MANIFEST) throw new IOException("The pack manifest is too large");
                final JsonElement root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                if (!root.isJsonObject()) throw new IOException("The pack manifest is invalid");
                manifest = root.getAsJsonObject();
            }
        } catch (final JsonParseException | IllegalStateException error) {
            throw new IOException("The pack manifest is invalid", error);
        }
        // Parsing happens after the archive is closed, since only the JSON object is needed.
        return parse(manifest);
    }

    static BedrockRealmPack parse(final JsonObject manifest) throws IOException {
        final JsonObject header = BedrockRealmData.object(manifest, "header");
        // The ID is lower-cased and must survive a UUID round trip unchanged. "1-2-3-4-5" parses
        // but prints as "00000001-0002-0003-0004-000000000005", so short forms are rejected too.
        final String id = BedrockRealmData.text(header, "uuid").toLowerCase(Locale.ROOT);
        try {
            if (!UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException();
        } catch (final IllegalArgumentException error) {
            throw new IOException("The pack manifest has no valid pack ID");
        }
        // The first recognised module decides and later ones are ignored. For example, modules
        // [data, resources] give "behaviorPacks".
        String kind = "";
        for (final JsonElement element : BedrockRealmData.array(manifest, "modules")) {
            if (!element.isJsonObject()) continue;
            final String type = BedrockRealmData.text(element.getAsJsonObject(), "type").toLowerCase(Locale.ROOT);
            if (type.equals("resources")) {
                kind = "resourcePacks";
                break;
            }
            if (type.equals("data") || type.equals("script") || type.equals("javascript")) {
                kind = "behaviorPacks";
                break;
            }
        }
        if (kind.isEmpty()) throw new IOException("This archive is not a resource or behavior pack");
        final List<String> subpacks = new ArrayList<>();
        for (final JsonElement element : BedrockRealmData.array(manifest, "subpacks")) {
            if (!element.isJsonObject()) continue;
            final JsonObject subpack = element.getAsJsonObject();
            final String name = BedrockRealmData.text(subpack, "name");
            // Subpacks keep manifest order, and a blank name falls back to folder_name.
            subpacks.add(name.isBlank() ? BedrockRealmData.text(subpack, "folder_name") : name);
        }
        return new BedrockRealmPack(id, version(header.get("version")), BedrockRealmData.text(header, "name"), kind,
                subpacks);
    }

    /**
     * An array of numbers is joined with dots, e.g. [1, 2, 0] gives "1.2.0", and getAsInt
     * truncates 1.5 to "1". A primitive must start with one to three dot-separated digit groups
     * and keeps any suffix, so "1.0.0-beta" stays as written. Null, an empty array or any other
     * form throws.
     */
    private static String version(final JsonElement value) throws IOException {
        if (value != null && value.isJsonArray()) {
            final JsonArray parts = value.getAsJsonArray();
            final List<String> numbers = new ArrayList<>();
            for (final JsonElement part : parts) {
                if (!part.isJsonPrimitive() || !part.getAsJsonPrimitive().isNumber()) {
                    throw new IOException("The pack manifest has an invalid version");
                }
                numbers.add(Integer.toString(part.getAsInt()));
            }
            if (!numbers.isEmpty()) return String.join(".", numbers);
        } else if (value != null && value.isJsonPrimitive() && value.getAsString().matches("[0-9]+(\\.[0-9]+){0,2}.*")) {
            return value.getAsString();
        }
        throw new IOException("The pack manifest has no version");
    }

    public String id() {
        return id;
    }

    /// "resourcePacks" or "behaviorPacks", the list of a Realm's packs the pack belongs to.
    public String kind() {
        return kind;
    }

    public List<String> subpacks() {
        return subpacks;
    }

    /// The pack's entry in a Realm's pack list at the position, with the default variant.
    public JsonElement settings(final int position) {
        // subpackIndex -1 selects no subpack. A blank pack name falls back to the ID so the entry
        // always has display text, and only an en_US localization is written.
        final JsonObject entry = new JsonObject();
        entry.addProperty("packId", id);
        entry.addProperty("version", version);
        entry.addProperty("position", position);
        entry.addProperty("subpackIndex", -1);
        final JsonObject text = new JsonObject();
        text.addProperty("name", name.isBlank() ? id : name);
        final JsonObject locales = new JsonObject();
        locales.add("en_US", text);
        final JsonObject localization = new JsonObject();
        localization.addProperty("defaultLocale", "en_US");
        localization.add("localeToPackText", locales);
        entry.add("localization", localization);
        return entry;
    }
}
