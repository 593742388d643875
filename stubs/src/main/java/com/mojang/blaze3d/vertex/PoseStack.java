/*
 * Stand-in for Minecraft's PoseStack (plain stand-in of the host, see README): a stack of poses, transforms that start
 * as the identity; pushing copies the current pose, popping returns to the one before, and the changes apply to the
 * current one.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public Pose last() {
        return poses.peek();
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.pop();
    }

    public void translate(final float x, final float y, final float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(final float x, final float y, final float z) {
        last().pose().scale(x, y, z);
    }

    public void mulPose(final Matrix4fc transform) {
        last().pose().mul(transform);
    }

    public record Pose(Matrix4f pose) {
    }
}
