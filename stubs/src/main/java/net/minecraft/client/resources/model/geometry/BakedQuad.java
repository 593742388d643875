/*
 * Stand-in for Minecraft's BakedQuad (plain stand-in of the host, see README): a baked model quad: its four corners (in
 * block units), their texture coordinates (atlas u and v packed as the float bits of u high and v low), the direction
 * it faces, and its material information (tint index, shading, the direction it is shaded as, light emission).
 */
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public class BakedQuad {
    private final Vector3fc position0;
    private final Vector3fc position1;
    private final Vector3fc position2;
    private final Vector3fc position3;
    private final long packedUV0;
    private final long packedUV1;
    private final long packedUV2;
    private final long packedUV3;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(final Vector3fc position0, final Vector3fc position1, final Vector3fc position2, final Vector3fc position3,
                     final long packedUV0, final long packedUV1, final long packedUV2, final long packedUV3,
                     final Direction direction, final MaterialInfo materialInfo) {
        this.position0 = position0;
        this.position1 = position1;
        this.position2 = position2;
        this.position3 = position3;
        this.packedUV0 = packedUV0;
        this.packedUV1 = packedUV1;
        this.packedUV2 = packedUV2;
        this.packedUV3 = packedUV3;
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    public static long packUV(final float u, final float v) {
        return (long) Float.floatToIntBits(u) << 32 | Float.floatToIntBits(v) & 0xFFFFFFFFL;
    }

    public Vector3fc position0() {
        return position0;
    }

    public Vector3fc position1() {
        return position1;
    }

    public Vector3fc position2() {
        return position2;
    }

    public Vector3fc position3() {
        return position3;
    }

    /// The corner by index (0-3).
    public Vector3fc position(final int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public long packedUV0() {
        return packedUV0;
    }

    public long packedUV1() {
        return packedUV1;
    }

    public long packedUV2() {
        return packedUV2;
    }

    public long packedUV3() {
        return packedUV3;
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /// shadeDirectionOverride null: shaded as the direction the quad faces.
    public record MaterialInfo(int tintIndex, boolean shade, Direction shadeDirectionOverride, int lightEmission) {
    }
}
