package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.UVMap;
import org.joml.Vector3fc;

/**
 * Builds Java model trees from Bedrock geometry.
 *
 * Bedrock model space is in pixels with y up and the feet at y = 0; Java model space is in pixels with y down and its
 * origin 24 pixels above the feet, x and z shared. Every bone becomes a part placed at its pivot, and every cube a
 * child part "cube_N" placed at the cube's pivot, so cube rotations and per-bone visibility stay separate.
 */
public final class BedrockGeometry {
    private static final float ORIGIN_HEIGHT = 24.0F;

    private BedrockGeometry() {
    }

    /**
     * A model of the geometry whose bones outside visibleBones draw none of their own cubes. The model poses itself
     * from a {@link BedrockAnimatedEntityState}: bone transforms by bone name and the state's bone visibility.
     */
    public static Model<EntityRenderState> entityModel(final BedrockGeometryModel geometry, final Set<String> visibleBones) {
        final float textureWidth = geometry.getTextureSize().getX();
        final float textureHeight = geometry.getTextureSize().getY();
        if (!(textureWidth > 0) || !(textureHeight > 0) || !Float.isFinite(textureWidth + textureHeight)) {
            throw new IllegalArgumentException("Invalid geometry texture size");
        }
        final Map<String, Parent> bones = new LinkedHashMap<>();
        for (final Parent bone : geometry.getParents()) bones.putIfAbsent(bone.getName(), bone);
        final Map<String, List<Parent>> children = new HashMap<>();
        final List<Parent> top = new ArrayList<>();
        for (final Parent bone : bones.values()) {
            // A bone whose parent is missing or itself hangs from the root.
            if (bone.getParent() == null || !bones.containsKey(bone.getParent()) || bone.getParent().equals(bone.getName())) top.add(bone);
            else children.computeIfAbsent(bone.getParent(), ignored -> new ArrayList<>()).add(bone);
        }
        final Map<String, Bone> parts = new HashMap<>();
        final Map<String, ModelPart> roots = new LinkedHashMap<>();
        for (final Parent bone : top) {
            roots.put(bone.getName(), part(bone, null, children, visibleBones, textureWidth, textureHeight, parts, Set.of()));
        }
        final ModelPart root = new ModelPart(List.of(), roots);
        return new Model<>(root, texture -> BedrockActorRenderTypes.create(texture, true, false, false, 1.0F,
                BedrockActorUvTransform.IDENTITY, BedrockActorRenderTypes.usesNetherLighting())) {
            @Override
            public void setupAnim(final EntityRenderState state) {
                super.setupAnim(state);
                if (!(state instanceof final BedrockAnimatedEntityState animated)) return;
                animated.pose().forEach((name, transform) -> {
                    final Bone bone = parts.get(name.toLowerCase(Locale.ROOT));
                    if (bone != null) pose(bone.part, transform);
                });
                for (final Bone bone : parts.values()) {
                    final boolean visible = bone.visible && animated.visibility().visible(bone.name);
                    bone.cubes.forEach(cube -> cube.visible = visible);
                }
            }
        };
    }

    private static ModelPart part(
            final Parent bone,
            final Parent parent,
            final Map<String, List<Parent>> children,
            final Set<String> visibleBones,
            final float textureWidth,
            final float textureHeight,
            final Map<String, Bone> parts,
            final Set<String> ancestors
    ) {
        if (ancestors.contains(bone.getName())) throw new IllegalArgumentException("Geometry bone " + bone.getName() + " is its own ancestor");
        final Map<String, ModelPart> members = new LinkedHashMap<>();
        final List<ModelPart> cubes = new ArrayList<>();
        final boolean visible = visibleBones.contains(bone.getName());
        final var definitions = new ArrayList<>(bone.getCubes().entrySet());
        definitions.sort(Map.Entry.comparingByKey());
        for (final var definition : definitions) {
            final ModelPart cube = cube(bone, definition.getValue(), textureWidth, textureHeight);
            cube.visible = visible;
            cubes.add(cube);
            members.put("cube_" + (cubes.size() - 1), cube);
        }
        final Set<String> path = new HashSet<>(ancestors);
        path.add(bone.getName());
        for (final Parent child : children.getOrDefault(bone.getName(), List.of())) {
            members.putIfAbsent(child.getName(), part(child, bone, children, visibleBones, textureWidth, textureHeight, parts, path));
        }
        final ModelPart part = new ModelPart(List.of(), members);
        final float x = bone.getPivot().getX(), y = bone.getPivot().getY(), z = bone.getPivot().getZ();
        part.setInitialPose(PartPose.offsetAndRotation(
                parent == null ? x : x - parent.getPivot().getX(),
                parent == null ? ORIGIN_HEIGHT - y : parent.getPivot().getY() - y,
                parent == null ? z : z - parent.getPivot().getZ(),
                radians(bone.getRotation().getX()), radians(bone.getRotation().getY()), radians(bone.getRotation().getZ())));
        part.resetPose();
        parts.putIfAbsent(bone.getName().toLowerCase(Locale.ROOT), new Bone(bone.getName(), part, cubes, visible));
        return part;
    }

    /** A part at the cube's pivot (relative to the bone's) holding the cube's box. */
    private static ModelPart cube(final Parent bone, final Cube cube, final float textureWidth, final float textureHeight) {
        final float sizeX = cube.getSize().getX(), sizeY = cube.getSize().getY(), sizeZ = cube.getSize().getZ();
        final float pivotX = cube.getPivot().getX(), pivotY = cube.getPivot().getY(), pivotZ = cube.getPivot().getZ();
        final Map<Direction, Float[]> faces = faces(cube.getUvMap());
        final List<ModelPart.Cube> boxes = new ArrayList<>();
        if (!faces.isEmpty()) {
            final ModelPart.Cube box = new ModelPart.Cube(0, 0,
                    cube.getOrigin().getX() - pivotX,
                    pivotY - cube.getOrigin().getY() - sizeY,
                    cube.getOrigin().getZ() - pivotZ,
                    sizeX, sizeY, sizeZ,
                    cube.getInflate(), cube.getInflate(), cube.getInflate(),
                    false, textureWidth, textureHeight, EnumSet.copyOf(faces.keySet()));
            final boolean perFace = cube.getUvMap().getUvType() != UVMap.UVType.BOX;
            for (int i = 0; i < box.polygons.length; i++) {
                final ModelPart.Polygon polygon = box.polygons[i];
                final Direction direction = direction(polygon.normal());
                final Float[] uv = faces.get(direction);
                if (uv == null) continue;
                box.polygons[i] = textured(polygon, direction, uv, perFace,
                        rotation(cube.getUvMap(), direction), textureWidth, textureHeight);
            }
            boxes.add(box);
        }
        final ModelPart part = new ModelPart(boxes, Map.of());
        part.setInitialPose(PartPose.offsetAndRotation(
                pivotX - bone.getPivot().getX(),
                bone.getPivot().getY() - pivotY,
                pivotZ - bone.getPivot().getZ(),
                radians(cube.getRotation().getX()), radians(cube.getRotation().getY()), radians(cube.getRotation().getZ())));
        part.resetPose();
        return part;
    }

    /**
     * The Bedrock faces by the Java direction they land on: Bedrock's up is Java's down (y is flipped) and Bedrock
     * names the -x side east. Faces without a finite, non-empty rectangle are left out.
     */
    private static Map<Direction, Float[]> faces(final UVMap map) {
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        map.getUvMap().forEach((face, uv) -> {
            if (uv == null || uv.length != 4) return;
            for (final Float value : uv) if (value == null || !Float.isFinite(value)) return;
            faces.put(switch (face) {
                case UP -> Direction.DOWN;
                case DOWN -> Direction.UP;
                case NORTH -> Direction.NORTH;
                case SOUTH -> Direction.SOUTH;
                case EAST -> Direction.WEST;
                case WEST -> Direction.EAST;
            }, uv);
        });
        return faces;
    }

    private static float rotation(final UVMap map, final Direction direction) {
        final var face = switch (direction) {
            case DOWN -> org.cube.converter.util.element.Direction.UP;
            case UP -> org.cube.converter.util.element.Direction.DOWN;
            case NORTH -> org.cube.converter.util.element.Direction.NORTH;
            case SOUTH -> org.cube.converter.util.element.Direction.SOUTH;
            case WEST -> org.cube.converter.util.element.Direction.EAST;
            case EAST -> org.cube.converter.util.element.Direction.WEST;
        };
        final Float rotation = map.getUvRotation() == null ? null : map.getUvRotation().get(face);
        return rotation == null ? 0.0F : rotation;
    }

    private static Direction direction(final Vector3fc normal) {
        if (Math.abs(normal.x()) > 0.5F) return normal.x() > 0 ? Direction.EAST : Direction.WEST;
        if (Math.abs(normal.y()) > 0.5F) return normal.y() > 0 ? Direction.UP : Direction.DOWN;
        return normal.z() > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * The face with the texture rectangle {u1, v1, u2, v2} (pixels) laid on its corners the way a box layout lays
     * its faces. Java's up face takes its rectangle upside down; per-face top and bottom rectangles are stored turned
     * half around, and uv_rotation turns the texture further in quarter turns.
     */
    private static ModelPart.Polygon textured(
            final ModelPart.Polygon polygon,
            final Direction direction,
            final Float[] uv,
            final boolean perFace,
            final float rotation,
            final float textureWidth,
            final float textureHeight
    ) {
        float u1 = uv[0], v1 = uv[1], u2 = uv[2], v2 = uv[3];
        if (direction == Direction.UP) { final float swap = v1; v1 = v2; v2 = swap; }
        if (perFace && direction.getAxis() == Direction.Axis.Y) {
            float swap = u1; u1 = u2; u2 = swap;
            swap = v1; v1 = v2; v2 = swap;
        }
        final float[][] corners = {{u2, v1}, {u1, v1}, {u1, v2}, {u2, v2}};
        final int turns = Math.floorMod(Math.round(rotation / 90.0F), 4);
        final ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
        for (int i = 0; i < 4; i++) {
            final float[] corner = corners[(i + turns) % 4];
            vertices[i] = polygon.vertices()[i].remap(corner[0] / textureWidth, corner[1] / textureHeight);
        }
        return new ModelPart.Polygon(vertices, polygon.normal());
    }

    /** Adds a bone animation transform to a part at rest, as Java model space takes it (y flipped). */
    private static void pose(final ModelPart part, final BedrockBoneAnimation.Transform transform) {
        part.x += transform.position().x();
        part.y -= transform.position().y();
        part.z += transform.position().z();
        part.xRot += radians(transform.rotation().x());
        part.yRot += radians(transform.rotation().y());
        part.zRot += radians(transform.rotation().z());
        part.xScale *= transform.scale().x();
        part.yScale *= transform.scale().y();
        part.zScale *= transform.scale().z();
    }

    private static float radians(final float degrees) {
        return (float) Math.toRadians(degrees);
    }

    private record Bone(String name, ModelPart part, List<ModelPart> cubes, boolean visible) {
    }
}
