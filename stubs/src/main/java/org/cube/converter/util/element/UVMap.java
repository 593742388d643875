/*
 * Replacement of CubeConverter's UVMap (small working replacement, see README): the texture rectangle of each face
 * of a cube, as {u1, v1, u2, v2} corners in texture pixels.
 */
package org.cube.converter.util.element;

import java.util.EnumMap;
import java.util.Map;

public final class UVMap {
    private final Map<Direction, Float[]> uvMap;

    private UVMap(final Map<Direction, Float[]> uvMap) {
        this.uvMap = uvMap;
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
        return new UVMap(faces);
    }

    private static Float[] face(final float u, final float v, final float width, final float height, final boolean mirror) {
        return mirror ? new Float[]{u + width, v, u, v + height} : new Float[]{u, v, u + width, v + height};
    }

    public Map<Direction, Float[]> getUvMap() {
        return uvMap;
    }
}
