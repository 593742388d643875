/*
 * Replacement of extended ViaBedrock's NativeActorLibrary, written from the mod's calls: the files of a Bedrock pack
 * stack that draw and animate actors (entities, attachables, geometry, animations, controllers, materials, textures)
 * and play their effects (particles, sounds, caption texts), one layer per pack, bottom to top, flagged when the pack
 * came from the server; the subset for effects; and the binary file ("actor_library.bin") the translator serves the
 * layers in, with its reader and writer.
 */
package net.raphimc.viabedrock.api.resourcepack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class NativeActorLibrary {
    /// "VBAL": ViaBedrock actor library.
    private static final int MAGIC = 0x5642414C;
    private static final int VERSION = 1;
    private static final int MAX_LAYERS = 256;
    private static final int MAX_FILES = 65536;
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final long MAX_TOTAL_BYTES = 512L * 1024 * 1024;
    private static final List<String> ACTOR_FOLDERS = List.of("entity/", "attachables/", "models/", "animations/",
            "animation_controllers/", "render_controllers/", "materials/", "textures/", "particles/", "sounds/", "texts/");
    private static final List<String> EFFECT_FOLDERS = List.of("particles/", "textures/", "sounds/", "texts/");
    private static final List<String> ROOT_FILES = List.of("manifest.json", "sounds.json");

    private NativeActorLibrary() {
    }

    /// The actor files of one pack by path, and whether the server sent the pack.
    public record Layer(boolean server, Map<String, byte[]> resources) {
        public Layer {
            resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
        }
    }

    /// One layer per pack (bottom to top) holding its actor files; packs without any are left out.
    public static List<Layer> resources(final List<ResourcePack> packs, final Predicate<ResourcePack> server)
            throws IOException {
        final List<Layer> layers = new ArrayList<>();
        for (final ResourcePack pack : packs) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final String folder : ACTOR_FOLDERS) {
                for (final String path : pack.content().getFilesDeep(folder, "")) {
                    files.put(path, pack.content().get(path));
                }
            }
            for (final String path : ROOT_FILES) {
                final byte[] bytes = pack.content().get(path);
                if (bytes != null) {
                    files.put(path, bytes);
                }
            }
            if (files.size() > MAX_FILES) {
                throw new IOException("Too many actor files in a pack");
            }
            if (files.keySet().stream().anyMatch(path -> !ROOT_FILES.contains(path))) {
                layers.add(new Layer(server.test(pack), files));
            }
        }
        return List.copyOf(layers);
    }

    /// The effect files (particles, their textures, sounds, sound definitions and texts) of each layer, layers
    /// without any left out.
    public static List<Map<String, byte[]>> effects(final List<Layer> layers) {
        final List<Map<String, byte[]>> result = new ArrayList<>();
        for (final Layer layer : layers) {
            final Map<String, byte[]> files = new LinkedHashMap<>();
            layer.resources().forEach((path, bytes) -> {
                if (ROOT_FILES.contains(path) || EFFECT_FOLDERS.stream().anyMatch(path::startsWith)) {
                    files.put(path, bytes);
                }
            });
            if (files.keySet().stream().anyMatch(path -> !path.equals("manifest.json"))) {
                result.add(Collections.unmodifiableMap(files));
            }
        }
        return List.copyOf(result);
    }

    /// Reads the layers of an actor library file.
    public static List<Layer> decode(final InputStream input) throws IOException {
        final DataInputStream data = new DataInputStream(input);
        try {
            if (data.readInt() != MAGIC) {
                throw new IOException("Not an actor library");
            }
            final int version = data.readInt();
            if (version != VERSION) {
                throw new IOException("Unsupported actor library version " + version);
            }
            final int layerCount = data.readInt();
            if (layerCount < 0 || layerCount > MAX_LAYERS) {
                throw new IOException("Invalid actor library layer count " + layerCount);
            }
            long total = 0;
            final List<Layer> layers = new ArrayList<>(layerCount);
            for (int layer = 0; layer < layerCount; layer++) {
                final boolean server = data.readBoolean();
                final int fileCount = data.readInt();
                if (fileCount < 0 || fileCount > MAX_FILES) {
                    throw new IOException("Invalid actor library file count " + fileCount);
                }
                final Map<String, byte[]> files = new LinkedHashMap<>();
                for (int file = 0; file < fileCount; file++) {
                    final String path = data.readUTF();
                    final int length = data.readInt();
                    total += length;
                    if (length < 0 || length > MAX_FILE_BYTES || total > MAX_TOTAL_BYTES) {
                        throw new IOException("Invalid actor library file length " + length);
                    }
                    final byte[] bytes = new byte[length];
                    data.readFully(bytes);
                    if (files.put(path, bytes) != null) {
                        throw new IOException("Duplicate actor library path " + path);
                    }
                }
                layers.add(new Layer(server, files));
            }
            if (data.read() != -1) {
                throw new IOException("Trailing actor library data");
            }
            return List.copyOf(layers);
        } catch (final EOFException truncated) {
            throw new IOException("Truncated actor library", truncated);
        }
    }

    /// Writes the layers as an actor library file (the translator's side of decode).
    public static void encode(final List<Layer> layers, final OutputStream output) throws IOException {
        final DataOutputStream data = new DataOutputStream(output);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(layers.size());
        for (final Layer layer : layers) {
            data.writeBoolean(layer.server());
            data.writeInt(layer.resources().size());
            for (final Map.Entry<String, byte[]> file : layer.resources().entrySet()) {
                data.writeUTF(file.getKey());
                data.writeInt(file.getValue().length);
                data.write(file.getValue());
            }
        }
        data.flush();
    }
}
