/*
 * Stand-in for Minecraft's Projection (plain stand-in of the host, see README): the projection matrix of a view, made
 * from its near and far planes, field of view (degrees) and size.
 */
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    public void setupPerspective(final float nearPlane, final float farPlane, final float fieldOfView, final float width,
                                 final float height) {
        matrix.setPerspective((float) Math.toRadians(fieldOfView), width / height, nearPlane, farPlane);
    }

    public Matrix4f getMatrix(final Matrix4f destination) {
        return destination.set(matrix);
    }
}
