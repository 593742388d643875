/*
 * Loads layered Bedrock resource packs, each an in-memory map from path to bytes, and answers
 * lookups for models, sounds, level sounds, particles, client entities, materials, images and
 * keyed JSON definitions. A builtin library is built from "library/<pack>/..." entries ordered by
 * vanilla version. A server library copies the builtin packs first and appends server packs above
 * them, reusing the builtin's models, translations and definition cache instead of reparsing those
 * packs. Single-file lookups scan from the last pack to the first, so higher packs override lower
 * ones, while merging lookups walk upward and let later entries replace earlier ones. Models,
 * sounds, translations and level sounds are built in the constructor; the other results are built
 * on first use and cached.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.random.RandomGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.raphimc.viabedrock.api.resourcepack.NativeActorLibrary;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.api.resourcepack.SoundTranslations;
import net.raphimc.viabedrock.api.resourcepack.content.InMemoryContent;
import net.raphimc.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.raphimc.viabedrock.protocol.storage.ResourcePackStorage;

final class BedrockResourceLibrary {
    /**
     * Takes the storage's pack stack bottom to top, keeps the packs the storage reports as server
     * packs, and turns each resulting layer's resource map into one server pack stacked above the
     * builtin packs.
     */
    static BedrockResourceLibrary serverActors(final BedrockResourceLibrary builtin, final ResourcePackStorage stack) throws IOException {
        return withServerPacks(builtin, NativeActorLibrary.resources(stack.getPackStackBottomToTop(), stack::isServerPack).stream().map(NativeActorLibrary.Layer::resources).toList());
    }

    /**
     * Accepts names such as "vanilla_1.20" or "vanilla_1.20.10": two or three dot-separated
     * numbers without leading zeros, so "vanilla_01.2" does not match.
     */
    private static final Pattern VERSION_PACK = Pattern.compile("vanilla_(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:\\.(0|[1-9][0-9]*))?");
    /**
     * An optional namespace of up to 64 characters ending in a colon, then "geometry." and up to
     * 128 characters, for example "geometry.zombie" or "mod:geometry.zombie".
     */
    private static final Pattern MODEL_IDENTIFIER = Pattern.compile("(?:[a-z0-9_.-]{1,64}:)?geometry\\.[a-zA-Z0-9_.'-]{1,128}");
    private final List<Pack> packs;
    private final BedrockResourceLibrary inherited;
    /**
     * Cache for definitions(), keyed by directory and field; it holds only finished immutable
     * maps.
     */
    private final Map<DefinitionKey, Map<String, Definition>> definitions = new HashMap<>();
    /**
     * Keyed by array instance; document() maps an equal-content caller array back to the pack's
     * own array before it looks anything up here.
     */
    private final Map<byte[], JsonObject> documents = new IdentityHashMap<>();
    /**
     * Built lazily under the synchronized resourcePacks().
     */
    private List<ResourcePack> resourcePacks;
    private List<NativeActorLibrary.Layer> actorLayers;
    /**
     * Model identifier to the distinct single-geometry documents that declare it within one pack;
     * a list longer than one makes model() throw.
     */
    private final Map<String, List<JsonObject>> models;
    private final Map<String, BedrockSoundEvent> sounds;
    private final SoundTranslations translations;
    private final Map<String, BedrockLevelSounds.Configured> levelSounds;
    private BedrockActorMaterialDefinitions materials;

    private BedrockResourceLibrary(final List<Pack> packs) throws IOException {
        this(packs, null);
    }

    /**
     * Pack indices below builtin.packs.size() are taken to be the builtin's own packs, which
     * withServerPacks places first, so only the packs above them are parsed here.
     */
    private BedrockResourceLibrary(final List<Pack> packs, final BedrockResourceLibrary builtin) throws IOException {
        this.packs = List.copyOf(packs);
        this.inherited = builtin;
        Map<String, List<JsonObject>> models = new LinkedHashMap<>();
        if (builtin != null) models.putAll(builtin.models);
        // With no builtin the loop starts at 0 and parses every pack.
        for (int index = builtin == null ? 0 : builtin.packs.size(); index < packs.size(); index++) {
            final Pack pack = packs.get(index);
            // Collected per pack: repeats of one identifier inside a pack accumulate into one
            // list, while putAll below lets a later pack replace an identifier's whole list.
            Map<String, List<JsonObject>> local = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                if (!entry.getKey().startsWith("models/") || !entry.getKey().endsWith(".json")) continue;
                JsonObject document = json(entry.getValue());
                // Handles two layouts: a "minecraft:geometry" array whose entries carry
                // description.identifier, or top-level keys starting with "geometry.". In both
                // cases each geometry becomes its own document that keeps only format_version.
                if (document.has("minecraft:geometry")) {
                    for (var element : document.getAsJsonArray("minecraft:geometry")) {
                        String identifier = element.getAsJsonObject().getAsJsonObject("description").get("identifier").getAsString();
                        var geometries = new com.google.gson.JsonArray();
                        geometries.add(element.deepCopy());
                        JsonObject selected = format(document);
                        selected.add("minecraft:geometry", geometries);
                        addModel(local, identifier, selected);
                    }
                } else {
                    for (Map.Entry<String, JsonElement> definition : document.entrySet()) {
                        if (!definition.getKey().startsWith("geometry.")) continue;
                        JsonObject selected = format(document);
                        selected.add(definition.getKey(), definition.getValue().deepCopy());
                        // The identifier is the text before the first colon, so a key
                        // "geometry.a:geometry.b" is registered under "geometry.a".
                        addModel(local, definition.getKey().split(":", -1)[0], selected);
                    }
                }
            }
            models.putAll(local);
        }
        // Freezes every list so the map handed out by model() cannot be changed.
        models.replaceAll((name, documents) -> List.copyOf(documents));
        this.models = Map.copyOf(models);
        this.sounds = readSounds();
        // Only the packs above the builtin's are passed on; the builtin translations already cover
        // the rest and take these as overrides.
        var languagePacks = packs.subList(builtin == null ? 0 : builtin.packs.size(), packs.size()).stream().map(Pack::files).toList();
        this.translations = builtin == null ? new SoundTranslations(languagePacks) : builtin.translations.withOverrides(languagePacks);
        Map<String, BedrockLevelSounds.Configured> levelSounds = new LinkedHashMap<>();
        // Unlike models, level sounds are reread from every pack, builtin ones included, and later
        // packs replace earlier entries of the same name.
        for (Pack pack : this.packs) {
            byte[] bytes = pack.files.get("sounds.json");
            if (bytes != null) levelSounds.putAll(BedrockLevelSounds.read(json(bytes)));
            // Checked after each pack, so the cap applies to the merged total rather than to one
            // file.
            if (levelSounds.size() > 4096) throw new IOException("Too many configured level sounds");
        }
        this.levelSounds = Map.copyOf(levelSounds);
    }

    /**
     * Ignores entries outside "library/", validates the rest, groups them by their first directory
     * as the pack name and orders the packs with PACK_ORDER. Any RuntimeException from parsing is
     * rethrown as an IOException.
     */
    static BedrockResourceLibrary read(final Map<String, byte[]> files) throws IOException {
        try {
            Map<String, Map<String, byte[]>> grouped = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                if (!entry.getKey().startsWith("library/")) continue;
                BedrockBuiltinAssets.validPath(entry.getKey());
                String path = entry.getKey().substring("library/".length());
                int separator = path.indexOf('/');
                // For example "library/vanilla_1.21/models/a.json" becomes pack "vanilla_1.21"
                // with path "models/a.json"; "library/readme" has no slash and is rejected.
                if (separator < 0 || !packName(path.substring(0, separator))) throw new IOException("Invalid vanilla resource pack");
                grouped.computeIfAbsent(path.substring(0, separator), groupName -> new LinkedHashMap<>()).put(path.substring(separator + 1), entry.getValue());
            }
            List<Pack> packs = new ArrayList<>();
            for (String name : grouped.keySet().stream().sorted(PACK_ORDER).toList()) {
                // After sorting, equal names are adjacent. "vanilla_1.20" and "vanilla_1.20.0"
                // compare equal because a missing part counts as 0, so their order would be
                // arbitrary and they are rejected.
                if (!packs.isEmpty() && PACK_ORDER.compare(packs.getLast().name, name) == 0) throw new IOException("Ambiguous vanilla overlay version");
                packs.add(new Pack(name, Collections.unmodifiableMap(grouped.get(name))));
            }
            return new BedrockResourceLibrary(packs);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid vanilla resource library", invalid);
        }
    }

    /**
     * Server packs are named by their index ("0", "1", ...). With a null builtin there is nothing
     * to inherit, and every pack is parsed.
     */
    static BedrockResourceLibrary withServerPacks(final BedrockResourceLibrary builtin, final List<Map<String, byte[]>> serverPacks) throws IOException {
        List<Pack> packs = new ArrayList<>();
        if (builtin != null) packs.addAll(builtin.packs);
        // Index names fail packName, which is how materials() tells server packs apart from
        // vanilla ones.
        for (int index = 0; index < serverPacks.size(); index++) packs.add(new Pack(Integer.toString(index), serverPacks.get(index)));
        return new BedrockResourceLibrary(packs, builtin);
    }

    /**
     * parseInt rejects any part beyond int range, so "vanilla_99999999999.0" matches the pattern
     * but returns false.
     */
    static boolean packName(final String name) {
        if (name.equals("vanilla") || name.equals("vanilla_base")) return true;
        Matcher match = VERSION_PACK.matcher(name);
        if (!match.matches()) return false;
        try {
            for (int part = 1; part <= 3; part++) if (match.group(part) != null) Integer.parseInt(match.group(part));
        } catch (NumberFormatException invalid) {
            return false;
        }
        return true;
    }

    /**
     * Orders by rank first ("vanilla", then "vanilla_base", then versioned), then numerically by
     * version part, so "vanilla_1.9" sorts before "vanilla_1.20" even though the strings compare
     * the other way.
     */
    private static final Comparator<String> PACK_ORDER = (left, right) -> {
        int leftRank = rank(left);
        int rightRank = rank(right);
        if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
        // Ranks 0 and 1 each cover exactly one name, so an equal rank means an equal pack.
        if (leftRank < 2) return 0;
        String[] leftParts = left.substring("vanilla_".length()).split("\\.");
        String[] rightParts = right.substring("vanilla_".length()).split("\\.");
        for (int part = 0; part < 3; part++) {
            // A missing third part counts as 0, for example "1.20" against "1.20.1" compares 0
            // with 1 in the last step.
            int result = Integer.compare(part < leftParts.length ? Integer.parseInt(leftParts[part]) : 0, part < rightParts.length ? Integer.parseInt(rightParts[part]) : 0);
            if (result != 0) return result;
        }
        return 0;
    };

    private static int rank(final String pack) {
        return pack.equals("vanilla") ? 0 : pack.equals("vanilla_base") ? 1 : 2;
    }

    List<String> packNames() {
        return packs.stream().map(Pack::name).toList();
    }

    /**
     * Builds one ResourcePack per pack from an allow-list of file kinds, skips packs where nothing
     * qualifies, and adds a synthetic manifest. The result is cached, so later calls return the
     * same list.
     */
    synchronized List<ResourcePack> resourcePacks() {
        if (resourcePacks != null) return resourcePacks;
        List<ResourcePack> result = new ArrayList<>();
        for (Pack pack : packs) {
            var content = new InMemoryContent();
            for (Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                String path = entry.getKey();
                // The continue drops every file that matches none of these kinds. A JSON file
                // under "textures/" is kept only as a sidecar: "textures/a.json" stays if
                // "textures/a.png", ".jpg" or ".tga" exists in the same pack, built by cutting the
                // four letters "json" and appending the image extension.
                if (!path.equals("textures/item_texture.json")
                    && !path.equals("textures/terrain_texture.json")
                    && !(path.startsWith("materials/") && path.endsWith(".material"))
                    && !(path.endsWith(".json") && List.of("attachables/", "models/", "animations/", "animation_controllers/", "render_controllers/").stream().anyMatch(path::startsWith))
                    && !(path.startsWith("ui/") && path.endsWith(".json"))
                    && !(path.startsWith("font/") && (path.endsWith(".ttf") || path.equals("font/font_metadata.json")))
                    && !(path.startsWith("textures/")
                        && (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga")
                            || (path.endsWith(".json") && Stream.of("png", "jpg", "tga").anyMatch(extension -> pack.files.containsKey(path.substring(0, path.length() - 4) + extension)))))) continue;
                content.put(path, entry.getValue());
            }
            if (content.size() == 0) continue;
            var manifest = new JsonObject();
            var header = new JsonObject();
            manifest.addProperty("format_version", 2);
            header.addProperty("name", "Licensed Bedrock resources: " + pack.name);
            // A name-based UUID, so the same pack name yields the same UUID on every build.
            header.addProperty("uuid", UUID.nameUUIDFromBytes(("viafabricplus-bedrock/builtin-images/" + pack.name).getBytes(StandardCharsets.UTF_8)).toString());
            var version = new JsonArray();
            version.add(1);
            version.add(0);
            version.add(0);
            header.add("version", version);
            manifest.add("header", header);
            content.putString("manifest.json", manifest.toString());
            result.add(new ResourcePack(content));
        }
        resourcePacks = List.copyOf(result);
        return resourcePacks;
    }

    /**
     * The predicate marks no pack as a server pack, so every layer here counts as built-in
     * content.
     */
    synchronized List<NativeActorLibrary.Layer> actorLayers() throws IOException {
        if (actorLayers == null) actorLayers = NativeActorLibrary.resources(resourcePacks(), pack -> false);
        return actorLayers;
    }

    /**
     * Returns the bytes from the highest pack that has the exact path, or null when no pack has
     * it.
     */
    byte[] file(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            byte[] bytes = packs.get(index).files.get(path);
            if (bytes != null) return bytes;
        }
        return null;
    }

    /**
     * Accepts a path with or without an image extension. Starting at the highest pack, it gathers
     * the exact path and path plus ".png", ".jpg" or ".tga", and lets getShortnameImage pick one.
     * The first pack with any candidate decides the outcome: an unreadable image, or a side
     * outside 1 to 4096, throws instead of falling back to lower packs.
     */
    BufferedImage image(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            var content = new InMemoryContent();
            Map<String, byte[]> files = packs.get(index).files;
            if (files.containsKey(path)) content.put(path, files.get(path));
            for (String extension : List.of(".png", ".jpg", ".tga")) {
                byte[] bytes = files.get(path + extension);
                if (bytes != null) content.put(path + extension, bytes);
            }
            if (content.size() == 0) continue;
            var resource = content.getShortnameImage(path);
            if (resource == null) throw new IOException("Invalid native actor texture " + path);
            BufferedImage image = resource.getImage();
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1 || image.getWidth() > 4096 || image.getHeight() > 4096) throw new IOException("Invalid native actor texture dimensions " + path);
            return image;
        }
        throw new IOException("Missing native actor texture " + path);
    }

    /**
     * Reads every ".material" file bottom to top with the ViaVersion-bundled Gson, which
     * BedrockActorMaterialDefinitions takes. Vanilla-named packs go through nativeDefinitions
     * first, while index-named server packs are passed unchanged. The result is stored in the
     * field after the first call.
     */
    BedrockActorMaterialDefinitions materials() throws IOException {
        if (materials != null) return materials;
        List<com.viaversion.viaversion.libs.gson.JsonObject> documents = new ArrayList<>();
        for (Pack pack : packs) {
            for (Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                if (entry.getKey().startsWith("materials/") && entry.getKey().endsWith(".material")) {
                    var document = JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                    documents.add(packName(pack.name) ? BedrockActorMaterialDefinitions.nativeDefinitions(document) : document);
                }
            }
        }
        materials = BedrockActorMaterialDefinitions.read(documents);
        return materials;
    }

    /**
     * Parses every particle file of every pack on each call, with the 4096 cap counted across all
     * packs. Within one pack, a repeated identifier must have identical content. A higher pack
     * that defines the identifier replaces the lower one's result, and null means no pack defines
     * it.
     */
    JsonObject particle(final String identifier) throws IOException {
        JsonObject selected = null;
        int count = 0;
        for (Pack pack : packs) {
            Map<String, JsonObject> local = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                if (!entry.getKey().startsWith("particles/") || !entry.getKey().endsWith(".json")) continue;
                if (++count > 4096) throw new IOException("Too many particle definitions");
                JsonObject document = BedrockParticleDefinition.read(entry.getValue());
                String name = document.getAsJsonObject("particle_effect").getAsJsonObject("description").get("identifier").getAsString();
                JsonObject previous = local.putIfAbsent(name, document);
                if (previous != null && !previous.equals(document)) throw new IOException("Conflicting particle identifiers");
            }
            if (local.containsKey(identifier)) selected = local.get(identifier);
        }
        return selected;
    }

    /**
     * An explicit ".png" or ".tga" path must match exactly. Otherwise each pack, from the highest
     * down, is tried with ".png" and then ".tga", so "particle/x" finds x.png or x.tga in the top
     * pack before looking at any lower pack.
     */
    byte[] particleTexture(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            Map<String, byte[]> files = packs.get(index).files;
            if (path.endsWith(".png") || path.endsWith(".tga")) {
                if (files.containsKey(path)) return files.get(path);
            } else {
                for (String extension : List.of(".png", ".tga")) if (files.containsKey(path + extension)) return files.get(path + extension);
            }
        }
        return null;
    }

    /**
     * Paths must lie under "sounds/". An explicit ".fsb", ".ogg" or ".wav" path goes through
     * file(). Otherwise each pack from the highest down tries the three extensions in that order,
     * and null means no match.
     */
    byte[] sound(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        if (!path.startsWith("sounds/")) throw new IOException("Invalid built-in sound path");
        if (path.endsWith(".fsb") || path.endsWith(".ogg") || path.endsWith(".wav")) return file(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            Map<String, byte[]> files = packs.get(index).files;
            for (final String extension : List.of(".fsb", ".ogg", ".wav")) {
                byte[] bytes = files.get(path + extension);
                if (bytes != null) return bytes;
            }
        }
        return null;
    }

    BedrockSoundEvent soundDefinition(final String event) {
        return sounds.get(event);
    }

    String translate(final String key, final String locale) {
        return translations.translate(key, locale);
    }

    /**
     * Returns null for an unknown event or when the event selects nothing. Otherwise it loads the
     * chosen sample's bytes through sound() and hands them to BedrockSoundFile.
     */
    BedrockBuiltinAssets.Contents.ResolvedSound soundEvent(final String name, final IntUnaryOperator random, final float volume, final float pitch, final boolean forceNonpositional) throws IOException {
        BedrockSoundEvent event = sounds.get(name);
        if (event == null) return null;
        BedrockSoundEvent.Selection selection = event.select(random, volume, pitch, forceNonpositional);
        if (selection == null) return null;
        return new BedrockBuiltinAssets.Contents.ResolvedSound(event, selection, BedrockSoundFile.read(sound(selection.sample().name())));
    }

    /**
     * Returns null when the name has no canonical form, is not configured, has an empty sound
     * name, or ends with a volume at or below zero after BedrockLevelSounds.volume. Pitch is
     * sampled before volume, so swapping the two calls changes the values drawn from a given
     * generator state.
     */
    LevelSound levelSound(final String name, final RandomGenerator random) {
        String canonical = BedrockLevelSounds.name(name);
        if (canonical == null) return null;
        BedrockLevelSounds.Configured configured = levelSounds.get(canonical);
        if (configured == null || configured.sound().isEmpty()) return null;
        float pitch = configured.pitch().sample(random);
        float volume = BedrockLevelSounds.volume(configured.volume().sample(random));
        return volume <= 0f ? null : new LevelSound(configured.sound(), volume, pitch);
    }

    record LevelSound(String name, float volume, float pitch) {}

    /**
     * Ambiguity is judged per pack, because a later pack's list replaces the earlier one. Two
     * distinct documents for the identifier inside one pack make this throw.
     */
    JsonObject model(final String identifier) throws IOException {
        List<JsonObject> definitions = models.get(identifier);
        if (definitions == null) return null;
        if (definitions.size() != 1) throw new IOException("The built-in model name is ambiguous");
        return definitions.getFirst();
    }

    /**
     * If the bytes match the file at this path in some pack (the lowest matching pack wins), the
     * parse is cached against that pack's array and reused. Other bytes are parsed fresh each time
     * and not cached. A cached object is shared between callers, so changing it changes later
     * results.
     */
    synchronized JsonObject document(final String path, final byte[] bytes) throws IOException {
        for (Pack pack : packs) {
            byte[] nativeBytes = pack.files.get(path);
            if (nativeBytes == null || !Arrays.equals(nativeBytes, bytes)) continue;
            JsonObject cached = documents.get(nativeBytes);
            if (cached != null) return cached;
            JsonObject document = json(nativeBytes);
            documents.put(nativeBytes, document);
            return document;
        }
        return json(bytes);
    }

    /**
     * Collects, for each pack above the inherited ones, the object named by field in every JSON
     * file under directory, wrapping each entry with its file's format_version. Later packs
     * override earlier ones, the inherited library supplies the base, and the finished map is
     * cached per key. RuntimeExceptions become IOExceptions.
     */
    synchronized Map<String, Definition> definitions(final String directory, final String field) throws IOException {
        final DefinitionKey key = new DefinitionKey(directory, field);
        Map<String, Definition> cached = definitions.get(key);
        if (cached != null) return cached;
        try {
            Map<String, Definition> resolved = new LinkedHashMap<>();
            // Calls the inherited library's own synchronized method, so its cache is filled and
            // reused too.
            if (inherited != null) resolved.putAll(inherited.definitions(directory, field));
            for (int index = inherited == null ? 0 : inherited.packs.size(); index < packs.size(); index++) {
                Pack pack = packs.get(index);
                Map<String, Definition> local = new LinkedHashMap<>();
                for (Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                    if (!entry.getKey().startsWith(directory + "/") || !entry.getKey().endsWith(".json")) continue;
                    JsonObject document = document(entry.getKey(), entry.getValue());
                    JsonObject definitions = document.getAsJsonObject(field);
                    if (definitions == null) continue;
                    // Files without format_version count as "1.10.0".
                    final String version = document.has("format_version") ? document.get("format_version").getAsString() : "1.10.0";
                    for (Map.Entry<String, JsonElement> definition : definitions.entrySet()) {
                        final Definition value = new Definition(definition.getValue().getAsJsonObject(), version);
                        // Animation names are lowercased, so "Animation.Walk" and "animation.walk"
                        // share one slot. Repeats of animations in a pack silently keep the last
                        // one, while other fields throw on differing repeats.
                        String name = field.equals("animations") ? Ascii.toLowerCase(definition.getKey()) : definition.getKey();
                        Definition previous = local.put(name, value);
                        if (previous != null && !previous.equals(value) && !field.equals("animations")) throw new IOException("Ambiguous resource identifier in " + pack.name);
                    }
                    // Capped per pack here and again on the merged total below.
                    if (local.size() > 4096) throw new IOException("Too many actor animation resources");
                }
                resolved.putAll(local);
                if (resolved.size() > 4096) throw new IOException("Too many actor animation resources");
            }
            var result = Map.copyOf(resolved);
            this.definitions.put(key, result);
            return result;
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid actor animation resource", invalid);
        }
    }

    /**
     * Starts from a cap of 1.26.51. The highest pack whose manifest header has min_engine_version
     * decides: its version is used, but never above the cap. So "1.20.0" yields [1,20,0] and
     * "1.30.0" yields [1,26,51]. Packs without a manifest or without the field are passed over.
     */
    private int[] entityEngineVersion() throws IOException {
        int[] target = engineVersion(new JsonPrimitive("1.26.51"));
        for (Pack pack : packs.reversed()) {
            byte[] manifest = pack.files.get("manifest.json");
            if (manifest == null) continue;
            var header = json(manifest).getAsJsonObject("header");
            if (header != null && header.has("min_engine_version")) {
                var version = engineVersion(header.get("min_engine_version"));
                return Arrays.compare(version, target) <= 0 ? version : target;
            }
        }
        return target;
    }

    private static int[] engineVersion(final JsonElement element) throws IOException {
        if (element == null) return new int[3];
        String[] parts = element.isJsonArray() ? element.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toArray(String[]::new) : element.getAsString().split("\\.", -1);
        if (parts.length < 1 || parts.length > 3) throw new IOException("Invalid entity engine version");
        var version = new int[3];
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].matches("[0-9]{1,9}")) throw new IOException("Invalid entity engine version");
            version[index] = Integer.parseInt(parts[index]);
        }
        return version;
    }

    /**
     * In each pack, it picks the client entity with this identifier whose min_engine_version is
     * highest while not above entityEngineVersion(). Across packs, the chosen entity replaces the
     * result, but its description is merged with the accumulated one through
     * EntityDefinitions.mergeDescriptions. Throws when no pack defines it.
     */
    JsonObject entity(final String identifier) throws IOException {
        try {
            JsonObject resolved = null;
            final int[] engineVersion = entityEngineVersion();
            for (Pack pack : packs) {
                JsonObject local = null;
                int[] localVersion = null;
                boolean conflictingVersion = false;
                for (Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                    if (!entry.getKey().startsWith("entity/") || !entry.getKey().endsWith(".json")) continue;
                    JsonObject entity = json(entry.getValue()).getAsJsonObject("minecraft:client_entity");
                    if (entity == null || !identifier.equals(entity.getAsJsonObject("description").get("identifier").getAsString())) continue;
                    var version = engineVersion(entity.getAsJsonObject("description").get("min_engine_version"));
                    if (Arrays.compare(version, engineVersion) > 0) continue;
                    // The first candidate in a pack has nothing to compare with, so it is forced
                    // to count as higher.
                    final int comparison = localVersion == null ? 1 : Arrays.compare(version, localVersion);
                    if (comparison < 0) continue;
                    // An equal version with different content marks a conflict that is only thrown
                    // if no higher version in the pack replaces it.
                    if (comparison == 0) {
                        conflictingVersion |= !local.equals(entity);
                        continue;
                    }
                    local = entity;
                    localVersion = version;
                    // A strictly higher version drops any earlier tie. For example, two differing
                    // 1.8.0 files followed by a 1.10.0 file do not throw.
                    conflictingVersion = false;
                }
                if (conflictingVersion) throw new IOException("Ambiguous client entity version in " + pack.name);
                if (local == null) continue;
                // The descriptions travel to the merge through JSON text, because
                // mergeDescriptions takes the ViaVersion-bundled Gson types while this class uses
                // plain Gson.
                com.viaversion.viaversion.libs.gson.JsonObject lower = resolved == null ? null : JsonParser.parseString(resolved.getAsJsonObject("description").toString()).getAsJsonObject();
                com.viaversion.viaversion.libs.gson.JsonObject higher = JsonParser.parseString(local.getAsJsonObject("description").toString()).getAsJsonObject();
                com.viaversion.viaversion.libs.gson.JsonObject description = EntityDefinitions.mergeDescriptions(lower, higher);
                resolved = local.deepCopy();
                resolved.add("description", com.google.gson.JsonParser.parseString(description.toString()));
            }
            if (resolved != null) return resolved;
            throw new IOException("The client entity resource is missing: " + identifier);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid client entity resource", invalid);
        }
    }

    Map<String, BedrockSoundEvent> soundDefinitions() {
        return sounds;
    }

    /**
     * Reads "sounds/sound_definitions.json" from every pack bottom to top. The file may wrap
     * events under "sound_definitions" or list them at top level, with a top-level format_version
     * key skipped. A later pack replaces a whole event by name, and each merged event is then
     * parsed into a BedrockSoundEvent.
     */
    private Map<String, BedrockSoundEvent> readSounds() throws IOException {
        try {
            Map<String, JsonObject> resolved = new LinkedHashMap<>();
            for (Pack pack : packs) {
                byte[] bytes = pack.files.get("sounds/sound_definitions.json");
                if (bytes == null) continue;
                JsonObject document = json(bytes);
                JsonObject definitions = document.has("sound_definitions") ? document.getAsJsonObject("sound_definitions") : document;
                for (Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                    if (entry.getKey().equals("format_version")) continue;
                    resolved.put(entry.getKey(), entry.getValue().getAsJsonObject());
                }
                if (resolved.size() > 4096) throw new IOException("Too many sound definitions");
            }
            Map<String, BedrockSoundEvent> sounds = new LinkedHashMap<>();
            for (Map.Entry<String, JsonObject> entry : resolved.entrySet()) sounds.put(entry.getKey(), BedrockSoundEvent.read(entry.getValue()));
            return Map.copyOf(sounds);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid sound definition catalog", invalid);
        }
    }

    /**
     * Copies only format_version, so each split-out geometry keeps its file's format without the
     * file's other geometries.
     */
    private static JsonObject format(final JsonObject document) {
        JsonObject selected = new JsonObject();
        if (document.has("format_version")) selected.add("format_version", document.get("format_version").deepCopy());
        return selected;
    }

    /**
     * Rejects identifiers outside MODEL_IDENTIFIER. Equal documents are added once, so the same
     * geometry repeated in two files of a pack does not make model() ambiguous.
     */
    private static void addModel(final Map<String, List<JsonObject>> models, final String identifier, final JsonObject document) throws IOException {
        if (!MODEL_IDENTIFIER.matcher(identifier).matches()) throw new IOException("Invalid built-in model identifier");
        List<JsonObject> definitions = models.computeIfAbsent(identifier, name -> new ArrayList<>());
        if (!definitions.contains(document)) definitions.add(document);
    }

    /**
     * Null input or anything over 8 MiB is refused. Bytes are decoded as UTF-8, and a top-level
     * value that is not an object throws, wrapped as an IOException.
     */
    private static JsonObject json(final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > 8 * 1024 * 1024) throw new IOException("Missing or oversized vanilla resource");
        try {
            return com.google.gson.JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid vanilla resource", invalid);
        }
    }

    private record Pack(String name, Map<String, byte[]> files) {}
    private record DefinitionKey(String directory, String field) {}
    /**
     * Record equality compares the JsonObject contents and the version, which is what the
     * duplicate check in definitions() relies on.
     */
    record Definition(JsonObject value, String formatVersion) {}
}
