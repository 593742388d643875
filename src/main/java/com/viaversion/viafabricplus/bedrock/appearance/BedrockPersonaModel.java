/*
 * Converts a binary glTF 2 character model (GLB) into a Bedrock 1.12.0 geometry JSON, a square
 * texture atlas and a resource patch that selects that geometry. convert checks the size, parse
 * splits the GLB into its JSON and binary chunks, and Model decodes the PNG textures, packs them
 * into the atlas and then walks the scene's node tree, turning each node into a bone with an
 * optional triangle poly_mesh. The z axis is mirrored throughout, so translations, positions,
 * normals and triangle winding all flip together. Model keeps shared state across the walk: used
 * bone names, visited nodes, the running vertex total and the atlas placements, which must exist
 * before any mesh is built.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.raphimc.viabedrock.protocol.model.SkinData;

public final class BedrockPersonaModel {
    /**
     * 4 << 20 is 4,194,304 bytes. The whole GLB, header included, must fit under this cap.
     */
    private static final int MAX_MODEL_BYTES = 4 << 20;
    /**
     * Bounds each accessor's element count and the running total of triangle corners emitted
     * across every mesh in the model.
     */
    private static final int MAX_VERTICES = 32_768;
    /**
     * GLB header magic and chunk type tags from the glTF binary container format. They are
     * compared against ints read in little-endian order.
     */
    private static final int GLTF_MAGIC = 0x46546C67;
    private static final int JSON_CHUNK = 0x4E4F534A;
    private static final int BINARY_CHUNK = 0x004E4942;

    private BedrockPersonaModel() {
    }

    /**
     * Entry point. Any failure reaches the caller as an IOException, whether it is a structural
     * check or a runtime error from Gson or ByteBuffer.
     */
    public static Converted convert(final byte[] source) throws IOException {
        // 28 bytes is the smallest possible file: a 12-byte header, an 8-byte JSON chunk header
        // and an 8-byte binary chunk header.
        if (source.length < 28 || source.length > MAX_MODEL_BYTES) {
            throw new IOException("Bedrock character model has an invalid size");
        }
        // Gson's getAs* calls, JsonArray.get with a bad index, null lookups of missing keys and
        // buffer underflows all throw RuntimeExceptions. Wrapping them here lets the parsing code
        // index the JSON freely.
        try {
            return parse(source);
        } catch (final RuntimeException e) {
            throw new IOException("Bedrock character model is invalid", e);
        }
    }

    private static Converted parse(final byte[] source) throws IOException {
        final var file = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds magic, version and total length in that order. The declared length must
        // match the byte array exactly, so truncated files are rejected, and so are files with
        // trailing data.
        if (file.getInt() != GLTF_MAGIC || file.getInt() != 2 || file.getInt() != source.length) {
            throw new IOException("Bedrock did not return a GLTF 2 model");
        }
        final int jsonLength = file.getInt();
        // jsonLength is checked against the bytes left after the 20 header bytes already read,
        // before any allocation, so a huge declared length cannot cause an oversized array.
        if (file.getInt() != JSON_CHUNK || jsonLength < 2 || jsonLength > file.remaining()) {
            throw new IOException("Bedrock character model has no JSON chunk");
        }
        final byte[] jsonBytes = new byte[jsonLength];
        file.get(jsonBytes);
        final var gltf = JsonParser.parseString(new String(jsonBytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // A binary chunk is required here, because vertices, indices and textures are all read
        // from it.
        if (file.remaining() < 8) {
            throw new IOException("Bedrock character model has no binary chunk");
        }
        final int binaryLength = file.getInt();
        // The binary chunk must run exactly to the end of the file, so it is the last chunk and
        // nothing follows it.
        if (file.getInt() != BINARY_CHUNK || binaryLength < 0 || binaryLength != file.remaining()) {
            throw new IOException("Bedrock character model has an invalid binary chunk");
        }
        // slice makes bufferView byte offsets relative to the start of the binary chunk. A slice
        // starts out big-endian, so the byte order has to be set again.
        final var binary = file.slice().order(ByteOrder.LITTLE_ENDIAN);
        return new Model(gltf, binary).convert();
    }

    /**
     * Result of a conversion. The compact constructor copies animations, so a null list or null
     * element is rejected. convert always passes an empty list.
     */
    public record Converted(
            BufferedImage atlas,
            String geometry,
            String resourcePatch,
            List<SkinData.AnimationData> animations
    ) {
        public Converted {
            animations = List.copyOf(animations);
        }
    }

    /**
     * Top-left pixel position of one texture inside the atlas.
     */
    private record Placement(BufferedImage image, int x, int y) {
    }

    /**
     * Single-use conversion state. convert may run once per instance, because names and visited
     * only ever grow and would reject a second walk.
     */
    private static final class Model {
        private final JsonObject data;
        private final ByteBuffer binary;
        private final JsonArray views;
        private final JsonArray accessors;
        private final JsonArray nodes;
        private final JsonArray meshes;
        private final JsonArray materials;
        private final JsonArray textures;
        private final List<BufferedImage> images;
        /**
         * Bone names already emitted. Bedrock bones are referenced by name, so each name must be
         * unique across the tree.
         */
        private final Set<String> names = new HashSet<>();
        /**
         * Node indices already walked. It rejects cycles, and also rejects a node that is reached
         * through two parents.
         */
        private final Set<Integer> visited = new HashSet<>();
        private int atlasSize;
        private List<Placement> placements;
        private int vertexCount;

        /**
         * array() turns a missing or non-array section into an empty array, so absent sections
         * surface as the emptiness check below or as index errors later. Images are decoded
         * eagerly here, so a bad PNG fails before any geometry work.
         */
        private Model(final JsonObject data, final ByteBuffer binary) throws IOException {
            this.data = data;
            this.binary = binary;
            this.views = array(data, "bufferViews");
            this.accessors = array(data, "accessors");
            this.nodes = array(data, "nodes");
            this.meshes = array(data, "meshes");
            this.materials = array(data, "materials");
            this.textures = array(data, "textures");
            this.images = readImages();
            if (nodes.isEmpty() || meshes.isEmpty() || images.isEmpty()) {
                throw new IOException("Bedrock character model has no geometry or textures");
            }
        }

        private Converted convert() throws IOException {
            // This must run first, because mesh() reads atlasSize and placements when it maps
            // texture coordinates.
            packImages();
            final var atlas = new BufferedImage(atlasSize, atlasSize, BufferedImage.TYPE_INT_ARGB);
            final var graphics = atlas.createGraphics();
            try {
                for (final var placement : placements) {
                    graphics.drawImage(placement.image(), placement.x(), placement.y(), null);
                }
            } finally {
                graphics.dispose();
            }

            final var bones = new JsonArray();
            final var scenes = array(data, "scenes");
            if (scenes.isEmpty()) {
                throw new IOException("Bedrock character model has no scene");
            }
            // The scene index defaults to 0. An out-of-range value throws an index error that
            // convert turns into an IOException.
            final int sceneIndex = number(data, "scene", 0);
            for (final var root : array(scenes.get(sceneIndex).getAsJsonObject(), "nodes")) {
                // Each root starts with a zero offset and no parent, so roots become top-level
                // bones.
                visit(root.getAsInt(), null, new float[]{0, 0, 0}, bones, 0);
            }
            // This is reached when every visited node lacks a mesh or its primitives are empty.
            if (vertexCount == 0) {
                throw new IOException("Bedrock character model has no triangles");
            }

            final var identifier = "geometry.viafabricplus.account_character";
            final var description = new JsonObject();
            description.addProperty("identifier", identifier);
            description.addProperty("texture_width", atlasSize);
            description.addProperty("texture_height", atlasSize);
            final var model = new JsonObject();
            model.add("description", description);
            model.add("bones", bones);
            final var definitions = new JsonArray();
            definitions.add(model);
            final var geometry = new JsonObject();
            geometry.addProperty("format_version", "1.12.0");
            geometry.add("minecraft:geometry", definitions);

            // The resource patch maps the default geometry slot to the fixed identifier used
            // above, tying the two outputs together.
            final var resource = "{\"geometry\":{\"default\":\"" + identifier + "\"}}";
            return new Converted(atlas, geometry.toString(), resource, List.of());
        }

        /**
         * Emits one bone per node, depth first, with parents added before their children. The
         * pivot is the sum of all ancestor translations with z negated. For example, parent [0, 1,
         * 2] and child [0, 0.5, 1] give pivots [0, 1, -2] and [0, 1.5, -3].
         */
        private void visit(
                final int index,
                final String parent,
                final float[] offset,
                final JsonArray bones,
                final int depth
        ) throws IOException {
            // The depth limit of 64 bounds recursion on deep chains. visited.add returns false on
            // a repeat, which catches loops.
            if (index < 0 || index >= nodes.size() || depth > 64 || !visited.add(index)) {
                throw new IOException("Bedrock character model has an invalid node tree");
            }
            final var node = nodes.get(index).getAsJsonObject();
            // Only translation is supported, because mesh vertices are placed by adding the pivot
            // alone. A rotation or scale would otherwise be silently lost.
            if (node.has("rotation") || node.has("scale") || node.has("matrix")) {
                throw new IOException("Bedrock character model uses unsupported node transforms");
            }
            // Names are lowercased before the checks, so "Head" and "head" collide as duplicates.
            // A name such as "arm.l" fails the pattern because of the dot.
            final var name = string(node, "name", "node" + index).toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9_]+") || !names.add(name)) {
                throw new IOException("Bedrock character model has duplicate or invalid bone names");
            }

            // The clone keeps this node's translation from leaking into the caller's array, which
            // its siblings still use.
            final var pivot = offset.clone();
            final var translation = array(node, "translation");
            if (!translation.isEmpty()) {
                if (translation.size() != 3) {
                    throw new IOException("Bedrock character model has an invalid translation");
                }
                for (int i = 0; i < 3; i++) {
                    pivot[i] += translation.get(i).getAsFloat() * (i == 2 ? -1 : 1);
                }
            }

            final var bone = new JsonObject();
            bone.addProperty("name", name);
            if (parent != null) {
                bone.addProperty("parent", parent);
            }
            bone.add("pivot", vector(pivot));
            if (node.has("mesh")) {
                // Vertices are given in model space: the local positions are shifted by this
                // bone's accumulated pivot.
                bone.add("poly_mesh", mesh(node.get("mesh").getAsInt(), pivot));
            }
            bones.add(bone);

            for (final var child : array(node, "children")) {
                visit(child.getAsInt(), name, pivot, bones, depth + 1);
            }
        }

        /**
         * Merges every primitive of the mesh into one tri_list. Each triangle corner is written
         * out as its own vertex, so the output carries no index sharing.
         */
        private JsonObject mesh(final int index, final float[] offset) throws IOException {
            final var positions = new JsonArray();
            final var normals = new JsonArray();
            final var uvs = new JsonArray();
            for (final var elementValue : array(meshes.get(index).getAsJsonObject(), "primitives")) {
                final var primitive = elementValue.getAsJsonObject();
                // A missing mode defaults to 4, the glTF triangle-list mode.
                if (number(primitive, "mode", 4) != 4) {
                    throw new IOException("Bedrock character model has non-triangle geometry");
                }
                final var attributes = object(primitive, "attributes");
                // A missing attribute gives null, and calling getAsInt on it throws a
                // NullPointerException, which convert reports as an invalid model.
                final var rawPositions = floats(attributes.get("POSITION").getAsInt(), 3);
                final var rawNormals = floats(attributes.get("NORMAL").getAsInt(), 3);
                final var rawUvs = floats(attributes.get("TEXCOORD_0").getAsInt(), 2);
                // Positions, normals and UVs are indexed by the same vertex number, so their
                // counts must agree.
                if (rawPositions.length != rawNormals.length || rawPositions.length != rawUvs.length) {
                    throw new IOException("Bedrock character model has mismatched vertex data");
                }
                final var texture = texture(primitive.get("material").getAsInt());
                // Without an indices accessor, the vertices form triangles in stored order.
                final int[] indices = primitive.has("indices")
                        ? indices(primitive.get("indices").getAsInt())
                        : sequential(rawPositions.length);
                // vertexCount is a running total across all meshes and is added before the limit
                // is compared. An index count not divisible by 3 cannot form whole triangles.
                if (indices.length % 3 != 0 || (vertexCount += indices.length) > MAX_VERTICES) {
                    throw new IOException("Bedrock character model has too many vertices");
                }

                // For i = 3, 4, 5 the corners read are indices[3], indices[5] and indices[4]. The
                // first corner of each triangle keeps its place.
                for (int i = 0; i < indices.length; i++) {
                    // The z axis is mirrored, so the last two corners of each triangle swap to keep the winding
                    final int vertex = indices[i % 3 == 0 ? i : i % 3 == 1 ? i + 1 : i - 1];
                    // This also catches unsigned-int indices at or above 2^31, which indices()
                    // returns as negative values.
                    if (vertex < 0 || vertex >= rawPositions.length) {
                        throw new IOException("Bedrock character model has an invalid vertex index");
                    }
                    final var position = rawPositions[vertex].clone();
                    // The z mirroring matches the negated z in the pivot translations.
                    position[2] = -position[2];
                    for (int axis = 0; axis < 3; axis++) {
                        position[axis] += offset[axis];
                    }
                    positions.add(vector(position));
                    final var normal = rawNormals[vertex].clone();
                    normal[2] = -normal[2];
                    normals.add(vector(normal));
                    final var uv = rawUvs[vertex];
                    final var mappedUv = new JsonArray();
                    // The atlas pixel is the texture's placement offset plus the UV scaled by the
                    // texture's size, normalized by the atlas size, with v flipped. For example, a
                    // 64x64 texture at (64, 0) in a 128 atlas with uv (0.5, 0.25) gives u = 96/128
                    // = 0.75 and v = 1 - 16/128 = 0.875.
                    mappedUv.add((texture.x() + uv[0] * texture.image().getWidth()) / atlasSize);
                    mappedUv.add(1 - (texture.y() + uv[1] * texture.image().getHeight()) / atlasSize);
                    uvs.add(mappedUv);
                }
            }
            final var result = new JsonObject();
            result.addProperty("normalized_uvs", true);
            result.add("positions", positions);
            result.add("normals", normals);
            result.add("uvs", uvs);
            result.addProperty("polys", "tri_list");
            return result;
        }

        /**
         * Resolves a material to its texture's atlas placement. The lookup by image index works
         * because packImages keeps placements in the same order as images.
         */
        private Placement texture(final int materialIndex) throws IOException {
            final var material = materials.get(materialIndex).getAsJsonObject();
            final var pbr = object(material, "pbrMetallicRoughness");
            // Colours are copied into the atlas unchanged, so any base colour factor other than 1
            // is refused.
            if (pbr.has("baseColorFactor")) {
                final var factor = pbr.getAsJsonArray("baseColorFactor");
                for (final var value : factor) {
                    if (value.getAsFloat() != 1) {
                        throw new IOException("Bedrock character model has an unsupported material tint");
                    }
                }
            }
            final int texture = object(pbr, "baseColorTexture").get("index").getAsInt();
            final int image = textures.get(texture).getAsJsonObject().get("source").getAsInt();
            return placements.get(image);
        }

        /**
         * Reads a float accessor of VEC2 or VEC3 elements. Stride defaults to tight packing. The
         * end offset is the last element's start plus one element's size, computed in long
         * arithmetic to avoid overflow. For example, count 10 with stride 12 and 3 floats gives
         * start + 9*12 + 12 = start + 120.
         */
        private float[][] floats(final int index, final int dimensions) throws IOException {
            final var accessor = accessors.get(index).getAsJsonObject();
            // 5126 is the glTF float component type, the only one accepted for vertex data.
            if (number(accessor, "componentType", 0) != 5126
                    || !("VEC" + dimensions).equals(string(accessor, "type", ""))) {
                throw new IOException("Bedrock character model has unsupported vertex data");
            }
            final int count = number(accessor, "count", 0);
            if (count < 0 || count > MAX_VERTICES) {
                throw new IOException("Bedrock character model has too many vertex values");
            }
            final var view = views.get(accessor.get("bufferView").getAsInt()).getAsJsonObject();
            final int viewOffset = number(view, "byteOffset", 0);
            final int viewLength = number(view, "byteLength", 0);
            final int accessorOffset = number(accessor, "byteOffset", 0);
            final long start = viewOffset + (long) accessorOffset;
            final int stride = number(view, "byteStride", dimensions * Float.BYTES);
            final long end = start + (count == 0 ? 0 : (long) (count - 1) * stride + dimensions * Float.BYTES);
            if (viewOffset < 0 || viewLength < 0 || accessorOffset < 0 || stride < dimensions * Float.BYTES
                    || end > viewOffset + (long) viewLength || end > binary.limit()) {
                throw new IOException("Bedrock character model has an invalid vertex buffer");
            }
            final var result = new float[count][dimensions];
            for (int row = 0; row < count; row++) {
                for (int column = 0; column < dimensions; column++) {
                    // Absolute getFloat leaves the shared buffer's position unchanged, so reads do
                    // not disturb each other.
                    final float value = binary.getFloat((int) (start + (long) row * stride + column * Float.BYTES));
                    if (!Float.isFinite(value)) {
                        throw new IOException("Bedrock character model has a non-finite vertex value");
                    }
                    result[row][column] = value;
                }
            }
            return result;
        }

        /**
         * Reads triangle indices of 1, 2 or 4 bytes. The same stride and bounds arithmetic as
         * floats() applies, with componentSize as the element size.
         */
        private int[] indices(final int index) throws IOException {
            final var accessor = accessors.get(index).getAsJsonObject();
            final int componentSize = switch (number(accessor, "componentType", 0)) {
                case 5121 -> Byte.BYTES;
                case 5123 -> Short.BYTES;
                case 5125 -> Integer.BYTES;
                default -> throw new IOException("Bedrock character model has unsupported triangle indices");
            };
            if (!"SCALAR".equals(string(accessor, "type", ""))) {
                throw new IOException("Bedrock character model has invalid triangle indices");
            }
            final int count = number(accessor, "count", 0);
            final var view = views.get(accessor.get("bufferView").getAsInt()).getAsJsonObject();
            final int viewOffset = number(view, "byteOffset", 0);
            final int viewLength = number(view, "byteLength", 0);
            final int accessorOffset = number(accessor, "byteOffset", 0);
            final long start = viewOffset + (long) accessorOffset;
            final int stride = number(view, "byteStride", componentSize);
            final long end = start + (count == 0 ? 0 : (long) (count - 1) * stride + componentSize);
            if (count < 0 || count > MAX_VERTICES || viewOffset < 0 || viewLength < 0 || accessorOffset < 0
                    || stride < componentSize || end > viewOffset + (long) viewLength || end > binary.limit()) {
                throw new IOException("Bedrock character model has an invalid triangle buffer");
            }
            final var result = new int[count];
            for (int i = 0; i < count; i++) {
                final int position = (int) (start + (long) i * stride);
                result[i] = switch (componentSize) {
                    // Byte and short values are widened as unsigned. Int values are read as
                    // signed, so very large indices turn negative and are rejected in mesh().
                    case Byte.BYTES -> Byte.toUnsignedInt(binary.get(position));
                    case Short.BYTES -> Short.toUnsignedInt(binary.getShort(position));
                    default -> binary.getInt(position);
                };
            }
            return result;
        }

        /**
         * Decodes up to 32 embedded PNG textures in declaration order. That order later determines
         * their atlas positions and their placement lookup. An image stored as a URI has no
         * bufferView, so its lookup fails with an error.
         */
        private List<BufferedImage> readImages() throws IOException {
            final var descriptions = array(data, "images");
            if (descriptions.size() > 32) {
                throw new IOException("Bedrock character model has too many textures");
            }
            final var result = new ArrayList<BufferedImage>(descriptions.size());
            for (final var descriptionValue : descriptions) {
                final var description = descriptionValue.getAsJsonObject();
                if (!"image/png".equals(string(description, "mimeType", ""))) {
                    throw new IOException("Bedrock character model has an unsupported texture");
                }
                final var view = views.get(description.get("bufferView").getAsInt()).getAsJsonObject();
                final int offset = number(view, "byteOffset", 0);
                final int length = number(view, "byteLength", 0);
                // Each PNG is at least 8 bytes and at most 1 MiB, and must lie within the binary
                // chunk.
                if (offset < 0 || length < 8 || length > 1 << 20
                        || (long) offset + length > binary.limit()) {
                    throw new IOException("Bedrock character model has an invalid texture buffer");
                }
                final byte[] png = new byte[length];
                // duplicate() gives an independent position, so the shared binary buffer's
                // position is left untouched.
                binary.duplicate().position(offset).get(png);
                try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
                    final var readers = ImageIO.getImageReaders(input);
                    if (!readers.hasNext()) {
                        throw new IOException("Bedrock character model has an invalid PNG texture");
                    }
                    final var reader = readers.next();
                    try {
                        // The reader is chosen from the stream's contents, not from the declared
                        // mimeType, so this confirms the bytes really are PNG.
                        if (!"png".equalsIgnoreCase(reader.getFormatName())) {
                            throw new IOException("Bedrock character model has a non-PNG texture");
                        }
                        reader.setInput(input);
                        final int width = reader.getWidth(0);
                        final int height = reader.getHeight(0);
                        // Only power-of-two sizes from 1 to 512 are accepted, which keeps every
                        // texture able to fit the largest atlas.
                        if (width < 1 || height < 1 || width > 512
                                || height > 512
                                || Integer.bitCount(width) != 1 || Integer.bitCount(height) != 1) {
                            throw new IOException("Bedrock character model has unsupported texture dimensions");
                        }
                        result.add(reader.read(0));
                    } finally {
                        reader.dispose();
                    }
                }
            }
            return List.copyOf(result);
        }

        /**
         * Shelf packing: textures go left to right in their given order, wrapping to a new row
         * under the tallest texture in the row. Sizes 128, 256, 512 and 1024 are tried in turn,
         * and the first that fits all textures is kept. For example, three 128x128 textures fail
         * at 128, because the second wraps to y = 128, and fit at 256 at (0,0), (128,0) and
         * (0,128).
         */
        private void packImages() throws IOException {
            for (int size = 128; size <= 1024; size *= 2) {
                final var packed = new ArrayList<Placement>(images.size());
                int x = 0;
                int y = 0;
                int rowHeight = 0;
                for (final var image : images) {
                    // Breaking leaves packed short of images.size(), which moves the loop on to
                    // the next larger size.
                    if (image.getWidth() > size || image.getHeight() > size) {
                        break;
                    }
                    if (x + image.getWidth() > size) {
                        x = 0;
                        y += rowHeight;
                        rowHeight = 0;
                    }
                    if (y + image.getHeight() > size) {
                        break;
                    }
                    packed.add(new Placement(image, x, y));
                    x += image.getWidth();
                    rowHeight = Math.max(rowHeight, image.getHeight());
                }
                if (packed.size() == images.size()) {
                    atlasSize = size;
                    placements = List.copyOf(packed);
                    return;
                }
            }
            throw new IOException("Bedrock character textures do not fit a skin atlas");
        }

        /**
         * Identity indices, used for primitives that carry no indices accessor.
         */
        private static int[] sequential(final int length) {
            final var result = new int[length];
            for (int i = 0; i < length; i++) {
                result[i] = i;
            }
            return result;
        }

        private static JsonArray vector(final float[] values) {
            final var result = new JsonArray();
            for (final var value : values) {
                result.add(value);
            }
            return result;
        }

        /**
         * Returns a fresh empty array when the key is missing or not an array, so callers can
         * iterate without null checks.
         */
        private static JsonArray array(final JsonObject object, final String key) {
            return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
        }

        /**
         * The same fallback as array() for objects. A missing attributes or baseColorTexture then
         * fails on the later key lookup.
         */
        private static JsonObject object(final JsonObject parent, final String key) {
            return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
        }

        /**
         * The fallback applies only to a missing key. A present but non-numeric value throws from
         * Gson, and convert turns that into an IOException.
         */
        private static int number(final JsonObject object, final String key, final int fallback) {
            return object.has(key) ? object.get(key).getAsInt() : fallback;
        }

        private static String string(final JsonObject object, final String key, final String fallback) {
            return object.has(key) ? object.get(key).getAsString() : fallback;
        }
    }
}
