/*
 * Stand-in for Minecraft's PoseStack (plain stand-in of the host, see README): the current pose, a transform that
 * starts as the identity.
 */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public Pose last() {
        return pose;
    }

    public record Pose(Matrix4f pose) {
    }
}
