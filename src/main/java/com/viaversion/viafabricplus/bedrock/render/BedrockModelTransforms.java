/*
 * Lets a Bedrock-animated model supply the pose of each of its parts while the ordinary ModelPart
 * drawing code runs. register records which parts belong to which model and which one is the root.
 * visit wraps a root's draw and installs a thread-local Frame holding the model, the pose stack
 * and the model's current matrices. transform then replaces each descendant's local transform with
 * the frame base times that part's precomputed matrix, so calls must nest as visit around the
 * draw, with the root's transform before any descendant's.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

/// Connects Bedrock pose state to the original model traversal.
public final class BedrockModelTransforms {
    /**
     * Weak keys let entries drop along with their parts, and the synchronized wrapper guards
     * concurrent put and get.
     */
    private static final Map<ModelPart, Binding> BINDINGS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * visit saves and restores the previous frame, so nested visits on one thread do not clobber
     * each other.
     */
    private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();

    private BedrockModelTransforms() {
    }

    static void register(
        final BedrockAnimatedModel model, final ModelPart root, final java.util.Collection<ModelPart> descendants
    ) {
        // Parts are weak keys and the owner a weak reference, so bindings vanish with the model.
        final WeakReference<BedrockAnimatedModel> owner = new WeakReference<>(model);
        // Registering a part again replaces its binding, so each part belongs to the last model
        // that registered it.
        BINDINGS.put(root, new Binding(owner, true));
        for (final ModelPart descendant : descendants) {
            BINDINGS.put(descendant, new Binding(owner, false));
        }
    }

    /// Runs a registered root's draw with the owner's native matrices active on this thread.
    public static void visit(final ModelPart part, final PoseStack poses, final Runnable original) {
        final Binding binding = BINDINGS.get(part);
        final BedrockAnimatedModel model = binding == null ? null : binding.owner.get();
        // Unregistered parts, collected owners, non-root parts and models not using native
        // matrices all take the ordinary draw.
        if (model == null || !binding.root || !model.usesNativeMatrices()) {
            original.run();
            return;
        }
        final Frame previous = FRAME.get();
        try {
            FRAME.set(new Frame(model, poses, model.drawingMatrices()));
            original.run();
        } finally {
            if (previous == null) {
                FRAME.remove();
            } else {
                FRAME.set(previous);
            }
        }
    }

    /// Replaces ModelPart.translateAndRotate with the precomputed matrix of a registered bone.
    public static void transform(final ModelPart part, final PoseStack poses, final Runnable original) {
        final Frame frame = FRAME.get();
        final Binding binding = frame == null ? null : BINDINGS.get(part);
        // Only parts of the frame's own model, drawn into the same pose stack, are redirected.
        if (binding == null || binding.owner.get() != frame.owner || poses != frame.poses) {
            original.run();
            return;
        }
        if (binding.root) {
            original.run();
            // The root applies its own transform normally, and the resulting pose becomes the base
            // for every descendant.
            frame.base = new Matrix4f(poses.last().pose());
            return;
        }
        // Until the root has set a base, descendants keep the original transform.
        if (frame.base == null) {
            original.run();
            return;
        }
        final PoseStack.Pose pose = poses.last();
        // The pose is overwritten rather than multiplied, so the transforms of parent parts
        // already on the stack are discarded in favour of base × part matrix.
        pose.setIdentity();
        pose.mulPose(new Matrix4f(frame.base).mul(frame.matrices.get(part)));
    }

    private record Binding(WeakReference<BedrockAnimatedModel> owner, boolean root) {
    }

    private static final class Frame {
        private final BedrockAnimatedModel owner;
        private final PoseStack poses;
        private final Map<ModelPart, Matrix4f> matrices;
        /**
         * Null until the root's transform runs in this frame.
         */
        private Matrix4f base;

        private Frame(
            final BedrockAnimatedModel owner, final PoseStack poses, final Map<ModelPart, Matrix4f> matrices
        ) {
            this.owner = owner;
            this.poses = poses;
            this.matrices = matrices;
        }
    }
}
