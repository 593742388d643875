/*
 * Builds a square head texture in the Java skin layout from a Bedrock skin and its geometry. If
 * the geometry is usable and its head and hat cubes are unrotated 8x8x8 boxes, the method either
 * keeps the simple square padding, when the UVs already sit at the Java head (u 0) and hat (u 32)
 * positions, or resamples each face into a new image at those positions. Any other geometry falls
 * back to the padding overload.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

final class BedrockSkinImages {

    private BedrockSkinImages() {
    }

    /**
     * A missing geometry, or a texture size that is not finite or not positive, takes the padding
     * fallback, because both scale factors below divide by that size.
     */
    static BufferedImage javaHeadTexture(final BufferedImage texture, final BedrockGeometryModel geometry) {
        if (geometry == null || !Float.isFinite(geometry.getTextureSize().getX()) || !Float.isFinite(geometry.getTextureSize().getY()) || geometry.getTextureSize().getX() <= 0 || geometry.getTextureSize().getY() <= 0)
            return javaHeadTexture(texture);
        // All cubes of bones named "head", ignoring case, in key order.
        final List<Cube> heads = cubes(geometry, "head");
        final Cube head = heads.stream().filter(cube -> cube.getInflate() <= 0).findFirst().orElse(null);
        // The hat is the first cube of a "hat" bone; failing that, it is the first inflated head
        // cube. It may be null.
        final Cube hat = cubes(geometry, "hat").stream().findFirst().orElseGet(() -> heads.stream().filter(cube -> cube.getInflate() > 0).findFirst().orElse(null));
        if (!ordinaryHead(head) || (hat != null && !ordinaryHead(hat)))
            return javaHeadTexture(texture);

        // At least 64 pixels square, and larger skins keep their resolution: a 128-wide skin gives
        // 128x128, scale 2.
        final int size = Math.max(64, texture.getWidth());
        // The shortcut requires a hat. Without one, the head is always resampled.
        if (sameCoordinates(texture, geometry, head, 0, size) && hat != null && sameCoordinates(texture, geometry, hat, 32, size))
            return javaHeadTexture(texture);

        // A new ARGB image starts fully transparent, so any pixel no face covers stays clear.
        final BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        copyFaces(texture, result, geometry, head, 0);
        if (hat != null)
            copyFaces(texture, result, geometry, hat, 32);
        return result;
    }

    /**
     * Collects the cubes of every bone from getParents whose name matches, with each bone's cubes
     * ordered by map key.
     */
    private static List<Cube> cubes(final BedrockGeometryModel geometry, final String boneName) {
        return geometry.getParents().stream()
                .filter(bone -> bone.getName().equalsIgnoreCase(boneName))
                .flatMap(bone -> bone.getCubes().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(Map.Entry::getValue))
                .toList();
    }

    /**
     * Rejects null, any size other than 8 on each axis, any cube rotation, and any non-zero
     * per-face UV rotation.
     */
    private static boolean ordinaryHead(final Cube cube) {
        return cube != null
                && cube.getSize().getX() == 8
                && cube.getSize().getY() == 8
                && cube.getSize().getZ() == 8
                && cube.getRotation().getX() == 0
                && cube.getRotation().getY() == 0
                && cube.getRotation().getZ() == 0
                && cube.getUvMap().getUvRotation().values().stream().allMatch(rotation -> rotation.floatValue() == 0F);
    }

    /**
     * Java box UV layout for an 8x8x8 cube placed at (u, 0) without mirroring, in 64-unit texture
     * space.
     */
    private static UVMap target(final int u) {
        return UVMap.fromBoxUV(new Position3V(8, 8, 8), new Float[]{(float) u, 0F}, false);
    }

    /**
     * True only for box UVs where every Java face exists and each coordinate, converted to texture
     * pixels, exactly equals the Java coordinate scaled to javaSize. Example: geometry 64 wide and
     * texture 128 give factor 2, and javaSize 128 also gives 2.
     */
    private static boolean sameCoordinates(final BufferedImage texture, final BedrockGeometryModel geometry, final Cube cube, final int u, final int javaSize) {
        if (cube.getUvMap().getUvType() != UVMap.UVType.BOX)
            return false;
        for (final var entry : target(u).getUvMap().entrySet()) {
            final Float[] source = cube.getUvMap().getUvMap().get(entry.getKey());
            if (source == null)
                return false;
            for (int i = 0; i < 4; i++) {
                // Even indices are U and use the width ratio; odd indices are V and use the height
                // ratio.
                final float factor = i % 2 == 0
                        ? texture.getWidth() / geometry.getTextureSize().getX()
                        : texture.getHeight() / geometry.getTextureSize().getY();
                if (source[i] * factor != entry.getValue()[i] * javaSize / 64F)
                    return false;
            }
        }
        return true;
    }

    /**
     * For each Java face, fills its pixel rectangle. Each pixel centre is turned into a 0 to 1
     * position on the face, then mapped into the cube's source UV rectangle and read from the
     * source image. Faces with missing or non-finite UVs are skipped.
     */
    private static void copyFaces(final BufferedImage source, final BufferedImage target, final BedrockGeometryModel geometry, final Cube cube, final int u) {
        final float scale = target.getWidth() / 64F;
        for (final var face : target(u).getUvMap().entrySet()) {
            final Float[] sourceUv = cube.getUvMap().getUvMap().get(face.getKey());
            if (sourceUv == null || Arrays.stream(sourceUv).anyMatch(value -> value == null || !Float.isFinite(value)))
                continue;
            final Float[] targetUv = face.getValue();
            // Uses min and max because target UV pairs may run backwards. The 0 to 1 position
            // below keeps the signed span, so reversed faces come out mirrored.
            final int left = Math.round(Math.min(targetUv[0], targetUv[2]) * scale);
            final int top = Math.round(Math.min(targetUv[1], targetUv[3]) * scale);
            final int right = Math.round(Math.max(targetUv[0], targetUv[2]) * scale);
            final int bottom = Math.round(Math.max(targetUv[1], targetUv[3]) * scale);
            // Per-face UVs on the up and down faces are flipped on both axes; box UVs are not.
            final boolean perFaceBottom = cube.getUvMap().getUvType() != UVMap.UVType.BOX && (face.getKey() == Direction.UP || face.getKey() == Direction.DOWN);
            for (int y = top; y < bottom; y++)
                for (int x = left; x < right; x++) {
                    float faceU = ((x + 0.5F) / scale - targetUv[0]) / (targetUv[2] - targetUv[0]);
                    float faceV = ((y + 0.5F) / scale - targetUv[1]) / (targetUv[3] - targetUv[1]);
                    if (perFaceBottom) {
                        faceU = 1 - faceU;
                        faceV = 1 - faceV;
                    }
                    // Source UVs are in geometry units, so they are converted to pixels with the
                    // image-to-geometry ratio.
                    final int sourceX = (int) Math.floor((sourceUv[0] + faceU * (sourceUv[2] - sourceUv[0])) * source.getWidth() / geometry.getTextureSize().getX());
                    final int sourceY = (int) Math.floor((sourceUv[1] + faceV * (sourceUv[3] - sourceUv[1])) * source.getHeight() / geometry.getTextureSize().getY());
                    // Samples that fall outside the source leave the target pixel transparent.
                    if (sourceX >= 0 && sourceY >= 0 && sourceX < source.getWidth() && sourceY < source.getHeight())
                        target.setRGB(x, y, source.getRGB(sourceX, sourceY));
                }
        }
    }

    /**
     * Only a 2:1 skin is padded: for example, 64x32 becomes 64x64 with a transparent lower half.
     * Any other shape returns the same image unchanged.
     */
    static BufferedImage javaHeadTexture(final BufferedImage skin) {
        final int width = skin.getWidth();
        final int height = skin.getHeight();
        if (width != height * 2)
            return skin;
        final BufferedImage texture = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        texture.setRGB(0, 0, width, height, skin.getRGB(0, 0, width, height, null, 0, width), 0, width);
        return texture;
    }
}
