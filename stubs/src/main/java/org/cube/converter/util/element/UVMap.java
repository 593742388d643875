/*
 * Replacement of CubeConverter's UVMap (small working replacement, see README): the texture rectangle of each face
 * of a cube, as {u1, v1, u2, v2} corners in texture pixels, laid out as a box (from one corner) or given per face
 * (with each face's rotation in degrees).
 */
package org.cube.converter.util.element;

import java.util.EnumMap;
import java.util.Map;

public final class UVMap {
    private final Map<Direction, Float[]> uvMap;
    private final UVType uvType;
    private final Map<Direction, Float> uvRotation;

    private UVMap(final Map<Direction, Float[]> uvMap, final UVType uvType, final Map<Direction, Float> uvRotation) {
        this.uvMap = uvMap;
        this.uvType = uvType;
        this.uvRotation = uvRotation;
    }

    /// Faces given one by one; faces left out are not drawn.
    public static UVMap fromPerFace(final Map<Direction, Float[]> faces, final Map<Direction, Float> rotations) {
        final Map<Direction, Float> rotation = new EnumMap<>(Direction.class);
        for (final Direction face : faces.keySet()) rotation.put(face, rotations.getOrDefault(face, 0F));
        return new UVMap(new EnumMap<>(faces), UVType.PER_FACE, rotation);
    }

    /// Lays the faces out as Bedrock's box UV does from the corner uv = {u, v} for a cube of the given size
    /// (x width, y height, z depth): the top row holds up then down, the row below east, north, west and south.
    /// A mirrored box swaps east and west and flips every face horizontally.
    public static UVMap fromBoxUV(final Position3V size, final Float[] uv, final boolean mirror) {
        final float w = size.x();
        final float h = size.y();
        final float d = size.z();
        final float u = uv[0];
        final float v = uv[1];
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        faces.put(Direction.UP, face(u + d, v, w, d, mirror));
        faces.put(Direction.DOWN, face(u + d + w, v, w, d, mirror));
        faces.put(mirror ? Direction.WEST : Direction.EAST, face(u, v + d, d, h, mirror));
        faces.put(Direction.NORTH, face(u + d, v + d, w, h, mirror));
        faces.put(mirror ? Direction.EAST : Direction.WEST, face(u + d + w, v + d, d, h, mirror));
        faces.put(Direction.SOUTH, face(u + d + w + d, v + d, w, h, mirror));
        final Map<Direction, Float> rotation = new EnumMap<>(Direction.class);
        for (final Direction face : Direction.values()) rotation.put(face, 0F);
        return new UVMap(faces, UVType.BOX, rotation);
    }

    private static Float[] face(final float u, final float v, final float width, final float height, final boolean mirror) {
        return mirror ? new Float[]{u + width, v, u, v + height} : new Float[]{u, v, u + width, v + height};
    }

    public Map<Direction, Float[]> getUvMap() {
        return uvMap;
    }

    public UVType getUvType() {
        return uvType;
    }

    public Map<Direction, Float> getUvRotation() {
        return uvRotation;
    }

    public enum UVType {
        BOX, PER_FACE
    }
}
