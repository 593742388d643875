/*
 * Stand-in for Minecraft's PoseStack (plain stand-in of the host, see README): a stack of poses, transforms that start
 * as the identity; pushing copies the current pose, popping returns to the one before, and the changes apply to the
 * current one.
 */
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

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

    public void mulPose(final Quaternionfc rotation) {
        last().pose().rotate(rotation);
    }

    /// Turns the current pose about the axis by the angle in degrees.
    public void rotateDegrees(final Axis axis, final float degrees) {
        mulPose(axis.rotationDegrees(degrees));
    }

    public record Pose(Matrix4f pose) {
        public void setIdentity() {
            pose.identity();
        }

        public void mulPose(final Matrix4fc transform) {
            pose.mul(transform);
        }

        /// The normal turned by this pose (by the inverse transpose of its rotation and scale), unit length.
        public Vector3f transformNormal(final Vector3fc normal, final Vector3f destination) {
            return pose.normal(new Matrix3f()).transform(normal, destination).normalize();
        }
    }
}
