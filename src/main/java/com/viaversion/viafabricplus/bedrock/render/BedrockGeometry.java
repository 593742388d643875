package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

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
import java.util.function.Predicate;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/// Builds Java model trees from Bedrock geometry.
///
/// Bedrock model space is in pixels with y up and the feet at y = 0; Java model space is in pixels with y down and its
/// origin 24 pixels above the feet, x and z shared. Every bone becomes a part placed at its pivot, every cube a child
/// part "cube_N" placed at the cube's pivot, and a bone's poly mesh a child part "mesh", so cube rotations and
/// per-bone visibility (which BedrockAnimatedModel toggles on exactly these children) stay separate.
public final class BedrockGeometry {
    /**
     * A top bone's Java y is 24 minus its Bedrock y.
     */
    private static final float ORIGIN_HEIGHT = 24.0F;
    /**
     * Upper bound on a mesh's polygons, for both list forms and explicit polygons.
     */
    private static final int MAX_MESH_POLYGONS = 65536;
    /// Java player parts by the normalized Bedrock bone they take: the six limbs, then each limb's overlay.
    private static final List<String[]> PLAYER_PARTS = List.of(
            new String[]{"head", "head", "hat", "hat"},
            new String[]{"body", "body", "jacket", "jacket"},
            new String[]{"right_arm", "rightarm", "right_sleeve", "rightsleeve"},
            new String[]{"left_arm", "leftarm", "left_sleeve", "leftsleeve"},
            new String[]{"right_leg", "rightleg", "right_pants", "rightpants"},
            new String[]{"left_leg", "leftleg", "left_pants", "leftpants"}
    );

    private BedrockGeometry() {
    }

    /// A model of the geometry whose bones outside visibleBones draw none of their own cubes. The model poses itself
    /// from a {@link BedrockAnimatedEntityState}: bone transforms by bone name and the state's bone visibility.
    public static Model<EntityRenderState> entityModel(final BedrockGeometryModel geometry, final Set<String> visibleBones) {
        // Nothing is detached and there are no meshes. Bones outside visibleBones are built but
        // hidden.
        final Skeleton skeleton = new Skeleton(geometry, Map.of(), visibleBones::contains, Set.of());
        final Map<String, ModelPart> roots = new LinkedHashMap<>();
        for (final Parent bone : skeleton.top) roots.put(bone.getName(), skeleton.part(bone, null, Set.of()));
        final Map<String, Bone> parts = new HashMap<>();
        // Keyed by lowercased name; only the first built bone under each case-insensitive name is
        // posed and toggled.
        skeleton.bones.forEach((name, bone) -> parts.putIfAbsent(name.toLowerCase(Locale.ROOT), bone));
        final ModelPart root = new ModelPart(List.of(), roots);
        return new Model<>(root, texture -> BedrockActorRenderTypes.create(texture, true, false, false, 1.0F,
                BedrockActorUvTransform.IDENTITY, BedrockActorRenderTypes.usesNetherLighting())) {
            @Override
            public void setupAnim(final EntityRenderState state) {
                // pose() adds onto the part's current values, so the parts must be at their rest
                // pose before the bone transforms are applied.
                super.setupAnim(state);
                if (!(state instanceof final BedrockAnimatedEntityState animated)) return;
                animated.pose().forEach((name, transform) -> {
                    final Bone bone = parts.get(name.toLowerCase(Locale.ROOT));
                    if (bone != null) pose(bone.part, transform);
                });
                for (final Bone bone : parts.values()) {
                    // A bone outside visibleBones stays hidden whatever the state says. Only its
                    // cube and mesh children change, so child bones keep their own visibility.
                    final boolean visible = bone.visible && animated.visibility().visible(bone.name);
                    bone.surfaces.forEach(cube -> cube.visible = visible);
                }
            }
        };
    }

    /// An animated model of a non-player actor: bone names are kept as written.
    static BedrockAnimatedModel actorModel(final BedrockGeometryModel geometry) {
        return animated(geometry, Map.of(), false);
    }

    /// An animated model with the poly meshes (poly_mesh objects by bone name); bone names are matched the way
    /// humanoid bones are (case and underscores aside).
    static BedrockAnimatedModel animatedModel(final BedrockGeometryModel geometry, final Map<String, JsonObject> polyMeshes) {
        return animated(geometry, polyMeshes, true);
    }

    /// A Java player model of the geometry. Each Java limb (head, body, arms, legs) is the Bedrock bone of that name at
    /// its pivot, with the bone's cubes and mesh, the bones hanging from it that are not limbs themselves, and its
    /// overlay (hat, jacket, sleeves, pants) as a child; a limb or overlay the geometry lacks is an empty part at the
    /// Java player's place for it. Bones hanging from no limb stay as extra children of the root. While a Bedrock
    /// animation plays, the model draws the animated model of the same geometry instead.
    ///
    /// @throws IllegalArgumentException for geometry that cannot be built (texture size, bone cycles, meshes)
    static PlayerModel playerModel(final BedrockGeometryModel geometry, final boolean slim, final Map<String, JsonObject> polyMeshes) {
        final BedrockAnimatedModel animated = animatedModel(geometry, polyMeshes);
        final Map<String, Parent> byPart = new HashMap<>();
        // The first bone under each normalized name stands for that limb or overlay.
        for (final Parent bone : geometry.getParents()) byPart.putIfAbsent(BedrockAnimatedModel.normalize(bone.getName()), bone);
        final Set<String> limbs = new HashSet<>();
        for (final String[] part : PLAYER_PARTS) {
            // Indices 1 and 3 are the limb and overlay bones. They are detached from their
            // parents' trees and built on their own.
            for (final int index : new int[]{1, 3}) {
                final Parent bone = byPart.get(part[index]);
                if (bone != null) limbs.add(bone.getName());
            }
        }
        final Skeleton skeleton = new Skeleton(geometry, polyMeshes, name -> true, limbs);
        final Map<String, ModelPart> children = new LinkedHashMap<>();
        for (final String[] part : PLAYER_PARTS) {
            final Parent limb = byPart.get(part[1]);
            final Parent overlay = byPart.get(part[3]);
            // A missing limb takes the Java player's pivot. A missing overlay sits at the limb's
            // pivot, so its offset is zero.
            final Vector3f limbPivot = limb == null ? defaultPivot(part[0], slim) : pivot(limb);
            final Vector3f overlayPivot = overlay == null ? limbPivot : pivot(overlay);
            final Map<String, ModelPart> members = new LinkedHashMap<>();
            // The overlay is a child of the limb, so it is placed relative to the limb's pivot.
            members.put(part[2], overlay == null
                    ? placed(Map.of(), limbPivot, overlayPivot, null)
                    : skeleton.limb(overlay, limbPivot, Map.of()));
            // Every limb is a direct child of the root, placed from the model origin whatever its
            // Bedrock parent was.
            children.put(part[0], limb == null
                    ? placed(members, null, limbPivot, null)
                    : skeleton.limb(limb, null, members));
        }
        for (final Parent bone : skeleton.top) {
            // A top bone that shares a name with a Java part does not replace that part.
            if (!limbs.contains(bone.getName())) children.putIfAbsent(bone.getName(), skeleton.part(bone, null, Set.of()));
        }
        // The root keeps this very map, which the player model swaps for the animated model's root while one plays.
        final ModelPart root = new ModelPart(List.of(), children);
        return new BedrockPlayerModel(root, slim, children, animated);
    }

    private static BedrockAnimatedModel animated(
            final BedrockGeometryModel geometry,
            final Map<String, JsonObject> polyMeshes,
            final boolean humanoidNames
    ) {
        // Its own Skeleton, so the animated model never shares parts with the player model.
        final Skeleton skeleton = new Skeleton(geometry, polyMeshes, name -> true, Set.of());
        final Map<String, ModelPart> roots = new LinkedHashMap<>();
        for (final Parent bone : skeleton.top) roots.put(bone.getName(), skeleton.part(bone, null, Set.of()));
        final Map<String, ModelPart> parts = new LinkedHashMap<>();
        skeleton.bones.forEach((name, bone) -> parts.put(name, bone.part));
        requireAcyclic(geometry, parts);
        return new BedrockAnimatedModel(new ModelPart(List.of(), roots), parts, geometry, humanoidNames);
    }

    /// The animated model links each bone to its parent by name, a later definition of the name replacing an earlier
    /// one's link; such links must not close a loop, or its bone matrices would never end.
    private static void requireAcyclic(final BedrockGeometryModel geometry, final Map<String, ModelPart> parts) {
        final Map<String, String> parents = new HashMap<>();
        for (final Parent bone : geometry.getParents()) {
            // Only links whose ends were both built count. put keeps the last definition of a
            // name, while Skeleton keeps the first, which is why the tree check alone is not
            // enough.
            if (parts.containsKey(bone.getName()) && bone.getParent() != null && parts.containsKey(bone.getParent())) {
                parents.put(bone.getName(), bone.getParent());
            }
        }
        for (final String start : parents.keySet()) {
            final Set<String> seen = new HashSet<>();
            // Following parent links from each bone, reaching a name twice means a loop.
            for (String name = start; name != null; name = parents.get(name)) {
                if (!seen.add(name)) throw new IllegalArgumentException("Geometry bone " + start + " is its own ancestor");
            }
        }
    }

    /// A pose-free holder at pivot (relative to the origin pivot, or to the model origin when that is null).
    private static ModelPart placed(final Map<String, ModelPart> members, final Vector3f origin, final Vector3f pivot, final Position3V rotation) {
        final ModelPart part = new ModelPart(List.of(), members);
        // E.g. a pivot at y 24 with no origin gives y offset 0; a child pivot at y 12 under a
        // parent at y 24 gives 12, which is downward in Java space.
        part.setInitialPose(PartPose.offsetAndRotation(
                origin == null ? pivot.x : pivot.x - origin.x,
                origin == null ? ORIGIN_HEIGHT - pivot.y : origin.y - pivot.y,
                origin == null ? pivot.z : pivot.z - origin.z,
                rotation == null ? 0.0F : radians(rotation.getX()),
                rotation == null ? 0.0F : radians(rotation.getY()),
                rotation == null ? 0.0F : radians(rotation.getZ())));
        // setInitialPose only records the rest pose; resetPose copies it into the part's current
        // values.
        part.resetPose();
        return part;
    }

    private static Vector3f pivot(final Parent bone) {
        return new Vector3f(bone.getPivot().getX(), bone.getPivot().getY(), bone.getPivot().getZ());
    }

    /// Where the Java player has a limb, as a Bedrock pivot (y up from the feet).
    private static Vector3f defaultPivot(final String part, final boolean slim) {
        return switch (part) {
            // Slim arms hang half a pixel lower: Bedrock y 21.5 becomes Java y 2.5, and y 22
            // becomes Java y 2.
            case "right_arm" -> new Vector3f(-5.0F, slim ? 21.5F : 22.0F, 0.0F);
            case "left_arm" -> new Vector3f(5.0F, slim ? 21.5F : 22.0F, 0.0F);
            case "right_leg" -> new Vector3f(-1.9F, 12.0F, 0.0F);
            case "left_leg" -> new Vector3f(1.9F, 12.0F, 0.0F);
            // Head and body pivot at the model origin, Java y 0.
            default -> new Vector3f(0.0F, ORIGIN_HEIGHT, 0.0F);
        };
    }

    /// The geometry's bones linked into trees, built into parts on demand.
    private static final class Skeleton {
        /**
         * The first definition of a bone name wins; later ones are ignored.
         */
        private final Map<String, Parent> definitions = new LinkedHashMap<>();
        private final Map<String, List<Parent>> children = new HashMap<>();
        private final List<Parent> top = new ArrayList<>();
        private final float textureWidth;
        private final float textureHeight;
        private final Map<String, JsonObject> meshes;
        private final Predicate<String> visible;
        /// Bones built on their own (player limbs): left out of their parents' trees.
        private final Set<String> detached;
        /// Every built bone by name, in build order.
        private final Map<String, Bone> bones = new LinkedHashMap<>();

        private Skeleton(
                final BedrockGeometryModel geometry,
                final Map<String, JsonObject> meshes,
                final Predicate<String> visible,
                final Set<String> detached
        ) {
            this.textureWidth = geometry.getTextureSize().getX();
            this.textureHeight = geometry.getTextureSize().getY();
            // The negated comparisons also reject NaN, and the finite sum rejects infinities.
            if (!(textureWidth > 0) || !(textureHeight > 0) || !Float.isFinite(textureWidth + textureHeight)) {
                throw new IllegalArgumentException("Invalid geometry texture size");
            }
            this.meshes = meshes;
            this.visible = visible;
            this.detached = detached;
            for (final Parent bone : geometry.getParents()) definitions.putIfAbsent(bone.getName(), bone);
            for (final Parent bone : definitions.values()) {
                // A bone whose parent is missing or itself hangs from the root.
                if (bone.getParent() == null || !definitions.containsKey(bone.getParent()) || bone.getParent().equals(bone.getName())) top.add(bone);
                else children.computeIfAbsent(bone.getParent(), ignored -> new ArrayList<>()).add(bone);
            }
        }

        /// The bone at its pivot relative to its parent bone's pivot (the model origin for a top bone).
        private ModelPart part(final Parent bone, final Parent parent, final Set<String> ancestors) {
            return build(bone, parent == null ? null : pivot(parent), Map.of(), ancestors);
        }

        /// A detached bone at its pivot relative to origin (the model origin when null), with extra members.
        private ModelPart limb(final Parent bone, final Vector3f origin, final Map<String, ModelPart> extra) {
            return build(bone, origin, extra, Set.of());
        }

        private ModelPart build(final Parent bone, final Vector3f origin, final Map<String, ModelPart> extra, final Set<String> ancestors) {
            // ancestors holds the names on the path from the top, so seeing the bone again means
            // its parent links loop.
            if (ancestors.contains(bone.getName())) throw new IllegalArgumentException("Geometry bone " + bone.getName() + " is its own ancestor");
            final Map<String, ModelPart> members = new LinkedHashMap<>();
            final List<ModelPart> surfaces = new ArrayList<>();
            final boolean shown = visible.test(bone.getName());
            final var cubes = new ArrayList<>(bone.getCubes().entrySet());
            // Sorting by key keeps the cube_N numbering independent of map order.
            cubes.sort(Map.Entry.comparingByKey());
            int index = 0;
            for (final var cube : cubes) {
                final ModelPart part = cube(bone, cube.getValue(), textureWidth, textureHeight);
                // Hidden bones still build their cubes, only marked invisible, so the visibility
                // can be switched on later.
                part.visible = shown;
                surfaces.add(part);
                members.put("cube_" + index++, part);
            }
            final JsonObject mesh = meshes.get(bone.getName());
            if (mesh != null) {
                final ModelPart part = new ModelPart(List.of(mesh(bone, mesh, textureWidth, textureHeight)), Map.of());
                part.visible = shown;
                surfaces.add(part);
                members.put("mesh", part);
            }
            // Extra members replace a cube or mesh child of the same name.
            members.putAll(extra);
            final Set<String> path = new HashSet<>(ancestors);
            path.add(bone.getName());
            for (final Parent child : children.getOrDefault(bone.getName(), List.of())) {
                // Detached bones are left out. A child bone whose name is already taken by a
                // member is dropped.
                if (!detached.contains(child.getName())) members.putIfAbsent(child.getName(), part(child, bone, path));
            }
            final ModelPart part = placed(members, origin, pivot(bone), bone.getRotation());
            // Only the first build of a bone name is recorded.
            bones.putIfAbsent(bone.getName(), new Bone(bone.getName(), part, surfaces, shown));
            return part;
        }
    }

    /// A part at the cube's pivot (relative to the bone's) holding the cube's box.
    private static ModelPart cube(final Parent bone, final Cube cube, final float textureWidth, final float textureHeight) {
        final float sizeX = cube.getSize().getX(), sizeY = cube.getSize().getY(), sizeZ = cube.getSize().getZ();
        final float pivotX = cube.getPivot().getX(), pivotY = cube.getPivot().getY(), pivotZ = cube.getPivot().getZ();
        final Map<Direction, Float[]> faces = faces(cube.getUvMap());
        final List<ModelPart.Cube> boxes = new ArrayList<>();
        // A cube without a usable face gets no box but still a part at its pivot.
        if (!faces.isEmpty()) {
            // The y flip makes the box top pivotY − (origin y + size y). E.g. pivot y 24, origin y
            // 12 and size 12 give y 0, spanning 12 pixels downward. Only the usable faces get
            // polygons, and their uvs are replaced below.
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
                // Each polygon is matched to its face by its normal.
                final Direction direction = direction(polygon.normal());
                final Float[] uv = faces.get(direction);
                if (uv == null) continue;
                box.polygons[i] = textured(polygon, direction, uv, perFace,
                        rotation(cube.getUvMap(), direction), textureWidth, textureHeight);
            }
            boxes.add(box);
        }
        final ModelPart part = new ModelPart(boxes, Map.of());
        // The cube's pivot relative to the bone's pivot, with y flipped.
        part.setInitialPose(PartPose.offsetAndRotation(
                pivotX - bone.getPivot().getX(),
                bone.getPivot().getY() - pivotY,
                pivotZ - bone.getPivot().getZ(),
                radians(cube.getRotation().getX()), radians(cube.getRotation().getY()), radians(cube.getRotation().getZ())));
        part.resetPose();
        return part;
    }

    /// The bone's poly mesh relative to the bone's pivot. Positions and normals are in Bedrock model space; uvs run
    /// from the texture's bottom-left corner, as fractions when normalized_uvs is set, else in texture pixels. polys
    /// is a list of triangles and quads of [position, normal, uv] indices, or "tri_list"/"quad_list" for lists that
    /// use each index once for all three. Every face is wound so that it faces along its normals.
    private static MeshCube mesh(final Parent bone, final JsonObject mesh, final float textureWidth, final float textureHeight) {
        final float[][] positions = vectors(mesh, "positions", 3);
        final float[][] normals = vectors(mesh, "normals", 3);
        final float[][] uvs = vectors(mesh, "uvs", 2);
        // Without normalized_uvs, uvs are texture pixels.
        final boolean normalized = mesh.has("normalized_uvs") && mesh.get("normalized_uvs").getAsBoolean();
        final List<int[][]> polygons = polygons(mesh, positions.length, normals.length, uvs.length);
        final float pivotX = bone.getPivot().getX(), pivotY = bone.getPivot().getY(), pivotZ = bone.getPivot().getZ();
        final List<MeshVertex[]> faces = new ArrayList<>();
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        for (final int[][] polygon : polygons) {
            final MeshVertex[] vertices = new MeshVertex[4];
            final Vector3f declared = new Vector3f();
            for (int i = 0; i < 4; i++) {
                // A triangle is drawn as a quad whose last corner repeats its third.
                final int[] indices = polygon[Math.min(i, polygon.length - 1)];
                final float[] position = positions[indices[0]];
                final float[] normal = normals[indices[1]];
                final float[] uv = uvs[indices[2]];
                // The y of positions and normals is flipped, and v too since Bedrock uvs run from
                // the bottom. E.g. pixel v 16 on a 64-pixel texture becomes 1 − 0.25 = 0.75.
                vertices[i] = new MeshVertex(
                        position[0] - pivotX, pivotY - position[1], position[2] - pivotZ,
                        normalized ? uv[0] : uv[0] / textureWidth,
                        1.0F - (normalized ? uv[1] : uv[1] / textureHeight),
                        normal[0], -normal[1], normal[2]);
                // Only real corners add to the declared normal, not a triangle's repeated fourth
                // corner.
                if (i < polygon.length) declared.add(normal[0], -normal[1], normal[2]);
                minX = Math.min(minX, vertices[i].x); maxX = Math.max(maxX, vertices[i].x);
                minY = Math.min(minY, vertices[i].y); maxY = Math.max(maxY, vertices[i].y);
                minZ = Math.min(minZ, vertices[i].z); maxZ = Math.max(maxZ, vertices[i].z);
            }
            // Flipping y turned the winding around; the declared normals say which way the face looks.
            final MeshVertex a = vertices[0], b = vertices[1], c = vertices[2];
            // The cross product of two edges gives the direction the corner order faces.
            final Vector3f wound = new Vector3f(b.x - a.x, b.y - a.y, b.z - a.z).cross(c.x - a.x, c.y - a.y, c.z - a.z);
            final float facing = wound.dot(declared);
            // A face is reversed when it faces against its normals, or when its normals cancel out
            // to zero. A face with a usable normal but no area is kept as is.
            if (facing < 0.0F || facing == 0.0F && declared.lengthSquared() == 0.0F) {
                // For a triangle, corners 3 and 2 are equal, so the reversed quad is still a
                // triangle.
                faces.add(new MeshVertex[]{vertices[3], vertices[2], vertices[1], vertices[0]});
            } else {
                faces.add(vertices);
            }
        }
        // Without faces the bounds would stay infinite, so an empty mesh gets zero size at the
        // bone's pivot.
        if (faces.isEmpty()) minX = minY = minZ = maxX = maxY = maxZ = 0.0F;
        return new MeshCube(minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ, textureWidth, textureHeight, faces);
    }

    private static float[][] vectors(final JsonObject mesh, final String name, final int size) {
        if (!mesh.has(name) || !mesh.get(name).isJsonArray()) throw new IllegalArgumentException("Poly mesh lacks " + name);
        final JsonArray array = mesh.getAsJsonArray(name);
        final float[][] vectors = new float[array.size()][];
        for (int i = 0; i < vectors.length; i++) {
            final JsonElement element = array.get(i);
            // Every entry must be exactly size numbers. An empty array is allowed.
            if (!element.isJsonArray() || element.getAsJsonArray().size() != size) throw new IllegalArgumentException("Invalid poly mesh " + name);
            vectors[i] = new float[size];
            for (int axis = 0; axis < size; axis++) {
                final JsonElement value = element.getAsJsonArray().get(axis);
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Invalid poly mesh " + name);
                vectors[i][axis] = value.getAsFloat();
                // getAsFloat can overflow a large value to infinity, which is caught here.
                if (!Float.isFinite(vectors[i][axis])) throw new IllegalArgumentException("Invalid poly mesh " + name);
            }
        }
        return vectors;
    }

    private static List<int[][]> polygons(final JsonObject mesh, final int positions, final int normals, final int uvs) {
        final JsonElement value = mesh.get("polys");
        final List<int[][]> polygons = new ArrayList<>();
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final int size = switch (value.getAsString()) {
                case "tri_list" -> 3;
                case "quad_list" -> 4;
                default -> throw new IllegalArgumentException("Unknown poly mesh topology " + value.getAsString());
            };
            // In list form, index i serves position, normal and uv alike, so all three counts must
            // match. E.g. 12 positions in a quad_list make 3 quads.
            if (positions % size != 0 || normals != positions || uvs != positions || positions / size > MAX_MESH_POLYGONS) {
                throw new IllegalArgumentException("Invalid poly mesh list");
            }
            for (int start = 0; start < positions; start += size) {
                final int[][] polygon = new int[size][];
                for (int i = 0; i < size; i++) polygon[i] = new int[]{start + i, start + i, start + i};
                polygons.add(polygon);
            }
            return polygons;
        }
        // Without a topology string, polys must be an array of polygons. A missing polys is
        // refused.
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > MAX_MESH_POLYGONS) {
            throw new IllegalArgumentException("Invalid poly mesh polygons");
        }
        // Bounds for the index at position 0, 1 and 2 of each corner: positions, normals, uvs.
        final int[] limits = {positions, normals, uvs};
        for (final JsonElement element : value.getAsJsonArray()) {
            if (!element.isJsonArray() || element.getAsJsonArray().size() < 3 || element.getAsJsonArray().size() > 4) {
                throw new IllegalArgumentException("A poly mesh polygon is neither a triangle nor a quad");
            }
            final JsonArray corners = element.getAsJsonArray();
            final int[][] polygon = new int[corners.size()][];
            for (int i = 0; i < polygon.length; i++) {
                final JsonElement corner = corners.get(i);
                if (!corner.isJsonArray() || corner.getAsJsonArray().size() != 3) throw new IllegalArgumentException("Invalid poly mesh indices");
                polygon[i] = new int[3];
                for (int kind = 0; kind < 3; kind++) {
                    final JsonElement index = corner.getAsJsonArray().get(kind);
                    if (!index.isJsonPrimitive() || !index.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("Invalid poly mesh indices");
                    final double number = index.getAsDouble();
                    // Checking the index as a double rejects fractions like 1.5 and out-of-range
                    // values before the cast.
                    if (number != Math.rint(number) || number < 0 || number >= limits[kind]) throw new IllegalArgumentException("Poly mesh index out of range");
                    polygon[i][kind] = (int) number;
                }
            }
            polygons.add(polygon);
        }
        return polygons;
    }

    /// The Bedrock faces by the Java direction they land on: Bedrock's up is Java's down (y is flipped) and Bedrock
    /// names the -x side east. Faces without a finite, non-empty rectangle are left out.
    private static Map<Direction, Float[]> faces(final UVMap map) {
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        map.getUvMap().forEach((face, uv) -> {
            // Faces with a missing rectangle, a wrong length or non-finite values are skipped.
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
        // The inverse of the mapping in faces(), to find the Bedrock face's uv_rotation. A missing
        // map or entry means no turn.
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
        // Picks the dominant axis of the unit normal.
        if (Math.abs(normal.x()) > 0.5F) return normal.x() > 0 ? Direction.EAST : Direction.WEST;
        if (Math.abs(normal.y()) > 0.5F) return normal.y() > 0 ? Direction.UP : Direction.DOWN;
        return normal.z() > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /// The face with the texture rectangle {u1, v1, u2, v2} (pixels) laid on its corners the way a box layout lays
    /// its faces. Java's up face takes its rectangle upside down; per-face top and bottom rectangles are stored turned
    /// half around, and uv_rotation turns the texture further in quarter turns.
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
        // The up face reads its rectangle with v1 and v2 swapped.
        if (direction == Direction.UP) { final float swap = v1; v1 = v2; v2 = swap; }
        if (perFace && direction.getAxis() == Direction.Axis.Y) {
            float swap = u1; u1 = u2; u2 = swap;
            swap = v1; v1 = v2; v2 = swap;
        }
        // Corner k goes to polygon vertex k, so vertex 0 takes (u2, v1).
        final float[][] corners = {{u2, v1}, {u1, v1}, {u1, v2}, {u2, v2}};
        // Rounded to quarter turns. floorMod maps negatives into 0..3, so -90 and 270 both give 3.
        final int turns = Math.floorMod(Math.round(rotation / 90.0F), 4);
        final ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
        for (int i = 0; i < 4; i++) {
            final float[] corner = corners[(i + turns) % 4];
            // remap takes fractions of the texture, so the pixel values are divided by its size.
            vertices[i] = polygon.vertices()[i].remap(corner[0] / textureWidth, corner[1] / textureHeight);
        }
        return new ModelPart.Polygon(vertices, polygon.normal());
    }

    /// Adds a bone animation transform to a part at rest, as Java model space takes it (y flipped).
    private static void pose(final ModelPart part, final BedrockBoneAnimation.Transform transform) {
        part.x += transform.position().x();
        // Java y points down, so a Bedrock upward offset is subtracted.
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

    /// A built bone: its part, the children holding its own cubes and mesh, and whether those are shown at all.
    private record Bone(String name, ModelPart part, List<ModelPart> surfaces, boolean visible) {
    }

    /// A mesh corner in Java model pixels, relative to its bone, with its texture fraction and normal.
    private record MeshVertex(float x, float y, float z, float u, float v, float normalX, float normalY, float normalZ) {
    }

    /// A poly mesh drawn as quads (triangles repeat their last corner) with a normal at every corner. It holds no box
    /// faces; its bounds are the mesh's.
    private static final class MeshCube extends ModelPart.Cube {
        private final List<MeshVertex[]> faces;

        private MeshCube(
                final float x, final float y, final float z,
                final float sizeX, final float sizeY, final float sizeZ,
                final float textureWidth, final float textureHeight,
                final List<MeshVertex[]> faces
        ) {
            // With no faces the base class builds no polygons; compile draws the mesh itself.
            super(0, 0, x, y, z, sizeX, sizeY, sizeZ, 0.0F, 0.0F, 0.0F, false, textureWidth, textureHeight, EnumSet.noneOf(Direction.class));
            this.faces = List.copyOf(faces);
        }

        @Override
        public void compile(final PoseStack.Pose pose, final VertexConsumer vertexConsumer, final int packedLight, final int packedOverlay, final int color) {
            // Scratch vectors are reused for every vertex.
            final Vector3f normal = new Vector3f();
            final Vector3f position = new Vector3f();
            for (final MeshVertex[] face : faces) {
                for (final MeshVertex vertex : face) {
                    pose.transformNormal(new Vector3f(vertex.normalX, vertex.normalY, vertex.normalZ), normal);
                    // Mesh corners are in pixels while the pose works in blocks.
                    pose.pose().transformPosition(vertex.x / 16.0F, vertex.y / 16.0F, vertex.z / 16.0F, position);
                    vertexConsumer.addVertex(position.x(), position.y(), position.z(), color, vertex.u, vertex.v,
                            packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
