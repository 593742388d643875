/*
 * Replaces the texture_meshes entries of a Bedrock geometry JSON with ordinary cubes. Every
 * sufficiently opaque pixel of the material texture becomes one voxel cube, whose faces all sample
 * that pixel through zero-size UVs. Work is done on a deep copy: the new cubes are appended to
 * each bone's cube list, texture_meshes is removed, and the result is wrapped in a geometry
 * document and parsed with BedrockGeometryParser. Texture size and the total voxel count over all
 * meshes are capped.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.parser.bedrock.geometry.BedrockGeometryParser;

final class BedrockTextureMeshes {

    private static final int MAX_DIMENSION = 256;
    private static final int MAX_VOXELS = 8192;

    private BedrockTextureMeshes() {
    }

    /**
     * Every mesh must name a texture that materialsByTextureName maps to materialId. An unknown
     * name yields null and throws like a mismatch.
     */
    static BedrockGeometryModel materialize(final JsonObject geometry, final BufferedImage materialTexture, final String materialId, final Map<String, String> materialsByTextureName) {
        if (materialTexture == null || materialTexture.getWidth() < 1 || materialTexture.getHeight() < 1 || materialTexture.getWidth() > MAX_DIMENSION || materialTexture.getHeight() > MAX_DIMENSION)
            throw new IllegalArgumentException("Unsupported native texture mesh dimensions");

        // The caller's JSON is never modified; all edits go to this copy.
        final JsonObject generated = geometry.deepCopy();
        final JsonObject description = generated.getAsJsonObject("description");
        final float geometryTextureWidth = description.get("texture_width").getAsFloat();
        final float geometryTextureHeight = description.get("texture_height").getAsFloat();
        if (!Float.isFinite(geometryTextureWidth) || !Float.isFinite(geometryTextureHeight) || geometryTextureWidth <= 0F || geometryTextureHeight <= 0F)
            throw new IllegalArgumentException("Invalid native texture mesh geometry dimensions");

        // Counted across all bones and meshes, so the cap covers the whole model.
        int generatedVoxels = 0;
        for (final JsonElement boneElement : generated.getAsJsonArray("bones")) {
            final JsonObject bone = boneElement.getAsJsonObject();
            final JsonArray meshes = bone.getAsJsonArray("texture_meshes");
            if (meshes == null)
                continue;
            // New cubes are appended to the bone's existing cubes array, or to a new one if the
            // bone has none.
            final JsonArray cubes = bone.has("cubes") ? bone.getAsJsonArray("cubes") : new JsonArray();
            for (final JsonElement meshElement : meshes) {
                final JsonObject mesh = meshElement.getAsJsonObject();
                if (!mesh.has("texture") || !materialId.equals(materialsByTextureName.get(mesh.get("texture").getAsString())))
                    throw new IllegalArgumentException("Texture mesh requires a separate material texture");
                final float[] position = vector(mesh, "position", 0F);
                final float[] pivot = vector(mesh, "local_pivot", 0F);
                final float[] meshScale = vector(mesh, "scale", 1F);
                // The mesh rotation becomes each voxel's rotation, copied per cube so no two cubes
                // share one array.
                final JsonArray rotation = array(vector(mesh, "rotation", 0F));
                // One texture pixel in geometry units, multiplied by the mesh scale. Example:
                // geometry 64x64 with a 16x16 material gives 4 units. Height uses the larger of
                // the two ratios.
                final float sizeX = geometryTextureWidth / materialTexture.getWidth() * meshScale[0];
                final float sizeY = Math.max(geometryTextureWidth / materialTexture.getWidth(), geometryTextureHeight / materialTexture.getHeight()) * meshScale[1];
                final float sizeZ = geometryTextureHeight / materialTexture.getHeight() * meshScale[2];
                // With use_pixel_depth explicitly false the height factor is 1. Otherwise it is
                // the larger texture dimension divided by 16; for example, 32x16 gives 2.
                final float depth = mesh.has("use_pixel_depth") && !mesh.get("use_pixel_depth").getAsBoolean() ? 1F : (float) Math.max(materialTexture.getWidth(), materialTexture.getHeight()) / 16F;
                // Zero or negative scale components are rejected; finiteness was already checked
                // in vector.
                if (sizeX <= 0F || sizeY <= 0F || sizeZ <= 0F)
                    throw new IllegalArgumentException("Unsupported texture mesh scale");
                // Texture columns run along model X and texture rows along model Z, laying the
                // image flat.
                for (int x = 0; x < materialTexture.getWidth(); x++)
                    for (int z = 0; z < materialTexture.getHeight(); z++) {
                        // Pixels with alpha 0 or 1 produce no voxel.
                        if ((materialTexture.getRGB(x, z) >>> 24) < 2)
                            continue;
                        // Throws on the first voxel past the cap.
                        if (++generatedVoxels > MAX_VOXELS)
                            throw new IllegalArgumentException("Native texture mesh exceeds voxel limit");
                        final JsonObject cube = new JsonObject();
                        // Offsets are measured from the mesh position minus local_pivot. Only X
                        // and Z advance per pixel; Y stays constant.
                        cube.add("origin", array(position[0] + x * sizeX - pivot[0], position[1] - pivot[1], position[2] + z * sizeZ - pivot[2]));
                        cube.add("size", array(sizeX, sizeY * depth, sizeZ));
                        // The rotation pivot is the mesh position rather than local_pivot, so
                        // every voxel rotates about one shared point.
                        cube.add("pivot", array(position));
                        cube.add("rotation", rotation.deepCopy());
                        final JsonObject faces = new JsonObject();
                        for (final String face : new String[]{"up", "down", "north", "south", "east", "west"}) {
                            final JsonObject uv = new JsonObject();
                            // All faces sample the centre of the voxel's pixel in geometry UV
                            // units; for x = 3 with 4 units per pixel, U = 3.5 * 4 = 14. A zero
                            // uv_size gives the whole face that texel's colour.
                            uv.add("uv", array((x + 0.5F) * geometryTextureWidth / materialTexture.getWidth(), (z + 0.5F) * geometryTextureHeight / materialTexture.getHeight()));
                            uv.add("uv_size", array(0, 0));
                            faces.add(face, uv);
                        }
                        cube.add("uv", faces);
                        cubes.add(cube);
                    }
            }
            bone.remove("texture_meshes");
            bone.add("cubes", cubes);
        }

        final JsonObject document = new JsonObject();
        document.addProperty("format_version", "1.16.0");
        final JsonArray geometries = new JsonArray();
        geometries.add(generated);
        document.add("minecraft:geometry", geometries);
        // The parser returns a list, and only its first geometry, the one just built, is used.
        return (BedrockGeometryModel) BedrockGeometryParser.parse(document).getFirst();
    }

    /**
     * A missing key yields the fallback on all three axes. A present key must hold exactly three
     * finite numbers, or the method throws.
     */
    private static float[] vector(final JsonObject object, final String name, final float fallback) {
        if (!object.has(name))
            return new float[]{fallback, fallback, fallback};
        final JsonArray array = object.getAsJsonArray(name);
        if (array.size() != 3)
            throw new IllegalArgumentException("Invalid native texture mesh vector");
        final float[] result = new float[3];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.get(i).getAsFloat();
            if (!Float.isFinite(result[i]))
                throw new IllegalArgumentException("Invalid native texture mesh vector");
        }
        return result;
    }

    private static JsonArray array(final float... values) {
        final JsonArray result = new JsonArray();
        for (final float value : values)
            result.add(value);
        return result;
    }
}
