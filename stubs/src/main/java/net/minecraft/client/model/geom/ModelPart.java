/*
 * Stand-in for Minecraft's ModelPart (plain stand-in of the host, see README): one node of a model tree with its cubes,
 * its named children and its pose (position in model pixels, rotation in radians, scale). Real tree state: the part
 * keeps the very children map it was made with, so a change to that map changes the tree. Rendering hands the
 * visible cubes' vertices, placed by the poses, to a vertex consumer; it draws nothing itself.
 */
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1;
    public float yScale = 1;
    public float zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(final List<Cube> cubes, final Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public boolean hasChild(final String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(final String name) {
        final ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /// This part followed by all of its descendants, depth first.
    public List<ModelPart> getAllParts() {
        final List<ModelPart> parts = new ArrayList<>();
        collect(parts);
        return parts;
    }

    private void collect(final List<ModelPart> parts) {
        parts.add(this);
        for (final ModelPart child : children.values()) child.collect(parts);
    }

    public void setPos(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(final float xRot, final float yRot, final float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /// Moves the poses into this part's frame: its position (pixels, so /16), its rotation (Z, Y, X) and its scale.
    public void translateAndRotate(final PoseStack poses) {
        poses.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poses.mulPose(new org.joml.Matrix4f().rotation(new Quaternionf().rotationZYX(zRot, yRot, xRot)));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poses.scale(xScale, yScale, zScale);
        }
    }

    /// Hands the vertices of this visible part and its visible children to the consumer; a part marked skipDraw still
    /// places its children.
    public void render(final PoseStack poses, final VertexConsumer consumer, final int packedLight, final int packedOverlay,
                       final int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poses.pushPose();
        translateAndRotate(poses);
        if (!skipDraw) {
            for (final Cube cube : cubes) {
                cube.compile(poses.last(), consumer, packedLight, packedOverlay, color);
            }
        }
        for (final ModelPart child : children.values()) {
            child.render(poses, consumer, packedLight, packedOverlay, color);
        }
        poses.popPose();
    }

    /// Calls the visitor with the pose and cubes of this visible part and of its visible children.
    public void visit(final PoseStack poses, final Visitor visitor) {
        visit(poses, visitor, "");
    }

    private void visit(final PoseStack poses, final Visitor visitor, final String path) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poses.pushPose();
        translateAndRotate(poses);
        final PoseStack.Pose pose = poses.last();
        for (int i = 0; i < cubes.size(); i++) {
            visitor.visit(pose, path, i, cubes.get(i));
        }
        final String prefix = path.isEmpty() ? "" : path + "/";
        for (final Map.Entry<String, ModelPart> child : children.entrySet()) {
            child.getValue().visit(poses, visitor, prefix + child.getKey());
        }
        poses.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public void loadPose(final PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(final PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    /// An axis-aligned box in model pixels, its six faces textured from a box UV layout at (texU, texV).
    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        public final Polygon[] polygons;

        public Cube(final int texU, final int texV, final float originX, final float originY, final float originZ,
                    final float dimensionX, final float dimensionY, final float dimensionZ,
                    final float growX, final float growY, final float growZ, final boolean mirror,
                    final float texScaleU, final float texScaleV, final Set<Direction> visibleFaces) {
            minX = originX;
            minY = originY;
            minZ = originZ;
            maxX = originX + dimensionX;
            maxY = originY + dimensionY;
            maxZ = originZ + dimensionZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                final float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            // Box layout: the top row holds down/up, the row below west/north/east/south.
            final float u0 = texU, u1 = texU + dimensionZ, u2 = u1 + dimensionX, u3 = u2 + dimensionX, u4 = u2 + dimensionZ, u5 = u4 + dimensionX;
            final float v0 = texV, v1 = texV + dimensionZ, v2 = v1 + dimensionY;
            final List<Polygon> faces = new ArrayList<>();
            for (final Direction direction : Direction.values()) {
                if (!visibleFaces.contains(direction)) continue;
                final float[] uv = switch (direction) {
                    case DOWN -> new float[]{u1, v0, u2, v1};
                    case UP -> new float[]{u2, v1, u3, v0};
                    case WEST -> new float[]{u0, v1, u1, v2};
                    case NORTH -> new float[]{u1, v1, u2, v2};
                    case EAST -> new float[]{u2, v1, u4, v2};
                    case SOUTH -> new float[]{u4, v1, u5, v2};
                };
                faces.add(Polygon.face(direction, x0, y0, z0, x1, y1, z1, uv[0], uv[1], uv[2], uv[3], texScaleU, texScaleV, mirror));
            }
            polygons = faces.toArray(Polygon[]::new);
        }

        /// Hands each face's corners, placed by the pose, with the colour, texture coordinates, overlay, light and the
        /// face's turned normal to the consumer.
        public void compile(final PoseStack.Pose pose, final VertexConsumer consumer, final int packedLight, final int packedOverlay,
                            final int color) {
            final Vector3f normal = new Vector3f();
            final Vector3f position = new Vector3f();
            for (final Polygon polygon : polygons) {
                pose.transformNormal(polygon.normal(), normal);
                for (final Vertex vertex : polygon.vertices()) {
                    pose.pose().transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), position);
                    consumer.addVertex(position.x(), position.y(), position.z(), color, vertex.u(), vertex.v(), packedOverlay,
                            packedLight, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    /// One quad; u/v are fractions of the texture.
    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        /// The face of the box (x0..x1, y0..y1, z0..z1) facing direction, textured from the pixel rectangle
        /// (u0, v0)-(u1, v1) of a texture sized textureWidth x textureHeight; mirror flips it horizontally.
        private static Polygon face(final Direction direction, final float x0, final float y0, final float z0,
                                   final float x1, final float y1, final float z1,
                                   final float u0, final float v0, final float u1, final float v1,
                                   final float textureWidth, final float textureHeight, final boolean mirror) {
            final float[][] corners = switch (direction) {
                case DOWN -> new float[][]{{x1, y0, z1}, {x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}};
                case UP -> new float[][]{{x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}};
                case WEST -> new float[][]{{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
                case NORTH -> new float[][]{{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}};
                case EAST -> new float[][]{{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}};
                case SOUTH -> new float[][]{{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
            };
            final float[][] uvs = {{u1, v0}, {u0, v0}, {u0, v1}, {u1, v1}};
            final Vertex[] vertices = new Vertex[4];
            for (int i = 0; i < 4; i++) {
                final int corner = mirror ? 3 - i : i;
                vertices[i] = new Vertex(corners[corner][0], corners[corner][1], corners[corner][2], uvs[i][0] / textureWidth, uvs[i][1] / textureHeight);
            }
            final Vector3f normal = switch (direction) {
                case DOWN -> new Vector3f(0, -1, 0);
                case UP -> new Vector3f(0, 1, 0);
                case WEST -> new Vector3f(-1, 0, 0);
                case NORTH -> new Vector3f(0, 0, -1);
                case EAST -> new Vector3f(1, 0, 0);
                case SOUTH -> new Vector3f(0, 0, 1);
            };
            if (mirror && direction.getAxis() == Direction.Axis.X) normal.negate();
            return new Polygon(vertices, normal);
        }
    }

    /// A corner in model pixels with its texture coordinates.
    public record Vertex(float x, float y, float z, float u, float v) {
        /// The same corner with other texture coordinates.
        public Vertex remap(final float u, final float v) {
            return new Vertex(x, y, z, u, v);
        }

        public float worldX() {
            return x / 16f;
        }

        public float worldY() {
            return y / 16f;
        }

        public float worldZ() {
            return z / 16f;
        }
    }
}
