/*
 * Wraps a converted Bedrock geometry as a renderable model and records the child-to-parent links
 * between its bones, so that any bone's global matrix can be built recursively from the root down.
 * A caller resets the bones and applies animation offsets with pose. It then reads the result in
 * one of several forms: drawing matrices, locator transforms in model or world space, deformations
 * relative to the pose captured at construction, or a copy onto a vanilla player model. bind can
 * pin bones to fixed matrices, and those bones then skip parent composition. Every name lookup
 * goes through boneName, which normalizes names only when humanoid naming is on.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BedrockAnimatedModel {
    private final Model.Simple model;
    private final boolean humanoidNames;
    /**
     * Bones keyed by boneName of their source name. The map is immutable after construction.
     */
    private final Map<String, ModelPart> parts;
    /**
     * Maps each part back to its unnormalized source name, which is what visibility rules are
     * matched against.
     */
    private final Map<ModelPart, String> names = new HashMap<>();
    /**
     * Child-to-parent links from the geometry. A part with no entry is composed starting from the
     * identity matrix.
     */
    private final Map<ModelPart, ModelPart> parents = new HashMap<>();
    /**
     * Bones whose rotation is not inherited from their parent. Refilled by each pose call.
     */
    private final Set<ModelPart> entityRelative = new HashSet<>();
    /**
     * Global rest matrices captured at construction. deformations divides the current pose by
     * these.
     */
    private final Map<ModelPart, Matrix4f> bindMatrices = new HashMap<>();
    /**
     * Override matrices set by bind. global returns a copy of the override instead of composing
     * from the parent. Cleared by pose and by bind.
     */
    private final Map<ModelPart, Matrix4f> boundMatrices = new HashMap<>();

    BedrockAnimatedModel(ModelPart root, Map<String, ModelPart> parts, BedrockGeometryModel geometry) {
        this(root, parts, geometry, true);
    }

    BedrockAnimatedModel(
            ModelPart root,
            Map<String, ModelPart> parts,
            BedrockGeometryModel geometry,
            boolean humanoidNames
    ) {
        this.humanoidNames = humanoidNames;
        this.model = new Model.Simple(root, RenderTypes::entityTranslucent);
        // If two source names normalize to the same key, the later one in iteration order wins in
        // parts, while names keeps an entry for both.
        Map<String, ModelPart> normalized = new HashMap<>();
        parts.forEach((name, part) -> {
            normalized.put(boneName(name), part);
            this.names.put(part, name);
        });
        this.parts = Map.copyOf(normalized);
        for (Parent definition : geometry.getParents()) {
            // Parent links are resolved against the raw names passed in, not against the
            // normalized keys.
            ModelPart child = parts.get(definition.getName());
            ModelPart parent = parts.get(definition.getParent());
            if (parent != null) this.parents.put(child, parent);
        }
        BedrockModelTransforms.register(this, root, this.parts.values());
        // Runs while entityRelative and boundMatrices are still empty, so the captured matrices
        // are the plain rest pose.
        this.parts.values().forEach(part -> global(part, this.bindMatrices));
    }

    public Model.Simple model() {
        return model;
    }

    /**
     * Returns the locator's translation in model pixel units, or null when its bone is absent.
     */
    Vector3f locator(BedrockModelLocators.Locator locator) {
        Matrix4f matrix = locatorTransform(locator);
        return matrix == null ? null : matrix.getTranslation(new Vector3f());
    }

    Matrix4f locatorTransform(BedrockModelLocators.Locator locator) {
        ModelPart bone = parts.get(boneName(locator.bone()));
        if (bone == null) return null;
        // Uses a fresh cache so the result reflects the current pose and any bindings.
        return BedrockModelLocators.transform(global(bone, new HashMap<>()), locator);
    }

    Matrix4f worldLocator(BedrockModelLocators.Locator locator, Vec3 position, float yaw) {
        return worldLocator(locator, position, yaw, 1F);
    }

    Matrix4f worldLocator(BedrockModelLocators.Locator locator, Vec3 position, float yaw, float scale) {
        return worldLocator(locator, position, yaw, scale, new BedrockBoneAnimation.Vector(1, 1, 1));
    }

    /**
     * Builds a world-space locator matrix. Returns null when the locator's bone is missing.
     */
    Matrix4f worldLocator(
            BedrockModelLocators.Locator locator,
            Vec3 position,
            float yaw,
            float scale,
            BedrockBoneAnimation.Vector scriptScale
    ) {
        Matrix4f local = locatorTransform(locator);
        if (local == null) return null;
        // Divides the translation by 16 to turn pixels into blocks; for example, 24 pixels up
        // becomes 1.5.
        local.m30(local.m30() / 16).m31(local.m31() / 16).m32(local.m32() / 16);
        // Read right to left as applied to a point: flip x and y, apply the locator, flip back,
        // lift by 1.5 blocks, apply both scales, rotate by 180 - yaw degrees about Y, then move to
        // position. A yaw of 0 therefore turns the model 180 degrees.
        return new Matrix4f()
                .translation((float) position.x, (float) position.y, (float) position.z)
                .rotateY((float) Math.toRadians(180 - yaw))
                .scale(scale)
                .scale(scriptScale.x(), scriptScale.y(), scriptScale.z())
                .translate(0, 1.5F, 0)
                .scale(-1, -1, 1)
                .mul(local)
                .scale(-1, -1, 1);
    }

    /**
     * Restores every part under the root to its initial pose, then adds each animation's offsets:
     * position and rotation are added, scale is multiplied. Bindings are cleared here, so bind
     * must run again after every pose. Names with no matching bone are ignored.
     */
    public void pose(Map<String, BedrockBoneAnimation.Transform> transforms) {
        model.root().getAllParts().forEach(ModelPart::resetPose);
        entityRelative.clear();
        boundMatrices.clear();
        transforms.forEach((name, transform) -> {
            ModelPart part = parts.get(boneName(name));
            if (part == null) return;
            if (transform.entityRelativeRotation()) entityRelative.add(part);
            part.x += transform.position().x();
            // Y is subtracted while x and z are added, so a positive animation y lowers the part's
            // ModelPart y.
            part.y -= transform.position().y();
            part.z += transform.position().z();
            // Animation rotations arrive in degrees.
            part.xRot += (float) Math.toRadians(transform.rotation().x());
            part.yRot += (float) Math.toRadians(transform.rotation().y());
            part.zRot += (float) Math.toRadians(transform.rotation().z());
            part.xScale *= transform.scale().x();
            part.yScale *= transform.scale().y();
            part.zScale *= transform.scale().z();
        });
    }

    /**
     * Shows or hides the geometry of each part: its numbered cube_N children, stopping at the
     * first missing index, plus a mesh child. Child bones and the part itself are left unchanged.
     */
    void visibility(BedrockActorAnimation.Visibility visibility) {
        names.forEach((part, name) -> {
            boolean visible = visibility.visible(name, humanoidNames);
            for (int cube = 0; part.hasChild("cube_" + cube); cube++) {
                part.getChild("cube_" + cube).visible = visible;
            }
            if (part.hasChild("mesh")) part.getChild("mesh").visible = visible;
        });
    }

    /**
     * True when an entity-relative bone or a binding is active, meaning plain parent chaining
     * would not reproduce the pose.
     */
    boolean usesNativeMatrices() {
        return !entityRelative.isEmpty() || !boundMatrices.isEmpty();
    }

    /**
     * Builds fresh global matrices for every part, with translation converted from pixels to
     * blocks. Rotation and scale are left as they are.
     */
    Map<ModelPart, Matrix4f> drawingMatrices() {
        Map<ModelPart, Matrix4f> matrices = new HashMap<>();
        parts.values().forEach(part -> global(part, matrices));
        matrices.values().forEach(matrix -> matrix.m30(matrix.m30() / 16).m31(matrix.m31() / 16).m32(matrix.m32() / 16));
        return matrices;
    }

    /**
     * For each of the six humanoid bones that exists here, first copies the target part's
     * visibility onto the source bone. It then decomposes the source's global matrix into
     * translation, Z-Y-X Euler angles and scale, and writes them onto the target part. Without
     * humanoid naming, a bone is found only if its raw name equals one of these keys.
     */
    void copyHumanoidPose(PlayerModel target) {
        Map<ModelPart, Matrix4f> matrices = new HashMap<>();
        Map<String, ModelPart> humanoid = Map.of(
                "head", target.head,
                "body", target.body,
                "rightarm", target.rightArm,
                "leftarm", target.leftArm,
                "rightleg", target.rightLeg,
                "leftleg", target.leftLeg
        );
        humanoid.forEach((name, destination) -> {
            ModelPart source = parts.get(name);
            if (source == null) return;
            source.visible = destination.visible;
            Matrix4f matrix = global(source, matrices);
            org.joml.Vector3f position = matrix.getTranslation(new org.joml.Vector3f());
            // The rotation is taken unnormalized and then normalized, because the matrix may also
            // carry scale.
            org.joml.Vector3f rotation = matrix.getUnnormalizedRotation(new Quaternionf())
                    .normalize()
                    .getEulerAnglesZYX(new org.joml.Vector3f());
            org.joml.Vector3f scale = matrix.getScale(new org.joml.Vector3f());
            destination.setPos(position.x, position.y, position.z);
            destination.setRotation(rotation.x, rotation.y, rotation.z);
            destination.xScale = scale.x;
            destination.yScale = scale.y;
            destination.zScale = scale.z;
        });
        // The overlay layers copy their base parts after the loop, so they receive the newly
        // written pose.
        target.hat.loadPose(target.head.storePose());
        target.rightSleeve.loadPose(target.rightArm.storePose());
        target.leftSleeve.loadPose(target.leftArm.storePose());
        target.rightPants.loadPose(target.rightLeg.storePose());
        target.leftPants.loadPose(target.leftLeg.storePose());
        target.jacket.loadPose(target.body.storePose());
    }

    /**
     * Clears old bindings first so that every original matrix is an unbound composition. Each bone
     * whose key has a deformation is then pinned to that deformation times its original global
     * matrix. All originals are computed before any binding is stored.
     */
    void bind(Map<String, Matrix4f> deformations) {
        boundMatrices.clear();
        Map<ModelPart, Matrix4f> original = new HashMap<>();
        parts.values().forEach(part -> global(part, original));
        parts.forEach((name, part) -> {
            Matrix4f deformation = deformations.get(name);
            if (deformation != null) boundMatrices.put(part, new Matrix4f(deformation).mul(original.get(part)));
        });
    }

    /**
     * After deformation binding, each bone named in bindings takes a copy of its owner's bone
     * matrix, which replaces any deformation binding. Owner names are always normalized, whatever
     * humanoidNames is. Pairs with a missing bone or a missing owner matrix are skipped.
     */
    void bind(
            Map<String, Matrix4f> deformations,
            Map<String, Matrix4f> ownerBones,
            Map<String, String> bindings
    ) {
        bind(deformations);
        bindings.forEach((name, owner) -> {
            ModelPart part = parts.get(boneName(name));
            Matrix4f parent = ownerBones.get(normalize(owner));
            if (part == null || parent == null) return;
            Matrix4f matrix = new Matrix4f(parent);
            // Entity-relative bones, as set by the last pose, keep only the owner's translation.
            if (entityRelative.contains(part)) BedrockBoneTransform.resetBasis(matrix);
            boundMatrices.put(part, matrix);
        });
    }

    /**
     * Returns copies of the current global matrices, still in pixel units, in an immutable map
     * keyed like parts.
     */
    Map<String, Matrix4f> boneMatrices() {
        Map<ModelPart, Matrix4f> current = new HashMap<>();
        Map<String, Matrix4f> result = new HashMap<>();
        parts.forEach((name, part) -> result.put(name, new Matrix4f(global(part, current))));
        return Map.copyOf(result);
    }

    /**
     * Only a BedrockPlayerModel supplies matrices. Any other player model yields an empty map, so
     * its bindings find no owners.
     */
    static Map<String, Matrix4f> boneMatrices(PlayerModel owner) {
        return owner instanceof BedrockPlayerModel nativeOwner
                ? nativeOwner.boneMatrices()
                : Map.of();
    }

    /**
     * Returns the current global matrix times the inverse of the rest matrix. With no pose and no
     * bindings, every entry is the identity.
     */
    Map<String, Matrix4f> deformations() {
        Map<ModelPart, Matrix4f> current = new HashMap<>();
        Map<String, Matrix4f> result = new HashMap<>();
        parts.forEach((name, part) -> result.put(
                name,
                new Matrix4f(global(part, current)).mul(new Matrix4f(bindMatrices.get(part)).invert()))
        );
        return Map.copyOf(result);
    }

    /**
     * Prefers a Bedrock owner's animated deformations when they are non-null. Otherwise it uses
     * six vanilla bones, comparing each bone's local transform with its initial pose; parents are
     * not chained.
     */
    static Map<String, Matrix4f> deformations(PlayerModel owner) {
        if (owner instanceof BedrockPlayerModel nativeOwner) {
            Map<String, Matrix4f> animated = nativeOwner.animatedDeformations();
            if (animated != null) return animated;
        }
        Map<String, ModelPart> bones = Map.of(
                "head", owner.head,
                "body", owner.body,
                "rightarm", owner.rightArm,
                "leftarm", owner.leftArm,
                "rightleg", owner.rightLeg,
                "leftleg", owner.leftLeg
        );
        Map<String, Matrix4f> result = new HashMap<>();
        bones.forEach((name, bone) -> {
            PartPose rest = bone.getInitialPose();
            Matrix4f bind = new Matrix4f()
                    .translate(rest.x(), rest.y(), rest.z())
                    .rotateZYX(rest.zRot(), rest.yRot(), rest.xRot())
                    .scale(rest.xScale(), rest.yScale(), rest.zScale());
            Matrix4f current = new Matrix4f()
                    .translate(bone.x, bone.y, bone.z)
                    .rotateZYX(bone.zRot, bone.yRot, bone.xRot)
                    .scale(bone.xScale, bone.yScale, bone.zScale);
            // Gives the current transform times the inverse of the rest transform. For example, a
            // bone moved from rest y 0 to y 2 with nothing else changed gives a pure translation
            // of (0, 2, 0).
            result.put(name, current.mul(bind.invert()));
        });
        return Map.copyOf(result);
    }

    /**
     * Each part starts visible, and the rules are checked in order, so the last matching rule
     * decides. For example, a hide rule followed by a show rule that both match leaves the part
     * visible.
     */
    void visibility(List<BedrockPlayerControllers.Visibility> rules) {
        parts.forEach((name, part) -> {
            boolean visible = true;
            for (BedrockPlayerControllers.Visibility rule : rules) {
                if (rule.matches(names.get(part), humanoidNames)) visible = rule.visible();
            }
            for (int cube = 0; part.hasChild("cube_" + cube); cube++) {
                part.getChild("cube_" + cube).visible = visible;
            }
            if (part.hasChild("mesh")) part.getChild("mesh").visible = visible;
        });
    }

    /**
     * Memoized recursive composition. A cached entry is returned first, then a copy of a bound
     * override, and otherwise the parent's global matrix with this bone's local transform applied.
     * The parent's matrix is copied so its cached entry is not mutated. Callers that edit the
     * results pass their own map.
     */
    private Matrix4f global(ModelPart part, Map<ModelPart, Matrix4f> matrices) {
        Matrix4f cached = matrices.get(part);
        if (cached != null) return cached;
        Matrix4f bound = boundMatrices.get(part);
        if (bound != null) {
            Matrix4f transform = new Matrix4f(bound);
            matrices.put(part, transform);
            return transform;
        }
        ModelPart parent = parents.get(part);
        Matrix4f transform = parent == null ? new Matrix4f() : new Matrix4f(global(parent, matrices));
        BedrockBoneTransform.compose(transform, part, entityRelative.contains(part));
        matrices.put(part, transform);
        return transform;
    }

    /**
     * Without humanoid naming, lookups use exact names.
     */
    private String boneName(String name) {
        return humanoidNames ? normalize(name) : name;
    }

    /// A bone name as the humanoid models key it: lower case, no underscores, "hip" read as "waist".
    static String normalize(String name) {
        String normalized = name.toLowerCase(Locale.ROOT).replace("_", "");
        return normalized.equals("hip") ? "waist" : normalized;
    }
}
