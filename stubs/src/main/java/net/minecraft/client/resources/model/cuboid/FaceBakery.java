/*
 * Stand-in for Minecraft's FaceBakery (plain stand-in of the host, see README): bakes one face of a model element (a box
 * from..to in pixels) into a quad: the face's corners in block units, turned by the element's rotation and the
 * model's transform, textured from the face's rectangle (or the face's own extent) mapped into the material's atlas
 * region; the quad is shaded as the direction given (null: its own) and gives the light emission given.
 */
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class FaceBakery {
    private FaceBakery() {
    }

    public static BakedQuad bakeQuad(final ModelBaker modelBaker, final Vector3fc from, final Vector3fc to, final CuboidFace face,
                                     final Material.Baked material, final Direction orientation, final ModelState transform,
                                     final CuboidRotation rotation, final Direction shadeDirection,
                                     final int lightEmission) {
        final float x0 = from.x() / 16.0F, y0 = from.y() / 16.0F, z0 = from.z() / 16.0F;
        final float x1 = to.x() / 16.0F, y1 = to.y() / 16.0F, z1 = to.z() / 16.0F;
        final float[][] corners = switch (orientation) {
            case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        final float[] uvs = face.uvs() != null ? face.uvs() : defaultUvs(from, to, orientation);
        final float[][] texture = {{uvs[0], uvs[1]}, {uvs[0], uvs[3]}, {uvs[2], uvs[3]}, {uvs[2], uvs[1]}};
        final Matrix4f placement = new Matrix4f(transform.transformation());
        if (rotation != null) {
            final Vector3f origin = new Vector3f(rotation.origin()).div(16.0F);
            final float radians = (float) Math.toRadians(rotation.angle());
            final Matrix4f turn = new Matrix4f().translate(origin);
            switch (rotation.axis()) {
                case X -> turn.rotateX(radians);
                case Y -> turn.rotateY(radians);
                case Z -> turn.rotateZ(radians);
            }
            placement.mul(turn.translate(origin.negate()));
        }
        final Vector3f[] positions = new Vector3f[4];
        final long[] packed = new long[4];
        for (int i = 0; i < 4; i++) {
            positions[i] = placement.transformPosition(corners[i][0], corners[i][1], corners[i][2], new Vector3f());
            packed[i] = BakedQuad.packUV(material.u(texture[i][0] / 16.0F), material.v(texture[i][1] / 16.0F));
        }
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3], packed[0], packed[1], packed[2], packed[3],
                orientation, new BakedQuad.MaterialInfo(face.tintIndex(), true, shadeDirection, lightEmission));
    }

    /// The face's texture rectangle when it names none: the element's extent seen from that side, in pixels.
    private static float[] defaultUvs(final Vector3fc from, final Vector3fc to, final Direction orientation) {
        return switch (orientation) {
            case DOWN -> new float[]{from.x(), 16.0F - to.z(), to.x(), 16.0F - from.z()};
            case UP -> new float[]{from.x(), from.z(), to.x(), to.z()};
            case NORTH -> new float[]{16.0F - to.x(), 16.0F - to.y(), 16.0F - from.x(), 16.0F - from.y()};
            case SOUTH -> new float[]{from.x(), 16.0F - to.y(), to.x(), 16.0F - from.y()};
            case WEST -> new float[]{from.z(), 16.0F - to.y(), to.z(), 16.0F - from.y()};
            case EAST -> new float[]{16.0F - to.z(), 16.0F - to.y(), 16.0F - from.z(), 16.0F - from.y()};
        };
    }
}
