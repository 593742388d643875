/*
 * Stand-in for Minecraft's Frustum (plain stand-in of the host, see README): the view volume of a camera, from its
 * view and projection matrices, placed at the camera's position; a box is visible when it intersects the volume.
 */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;
    private Vec3 camera = Vec3.ZERO;

    public Frustum(final Matrix4f view, final Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(view));
    }

    public void prepare(final double x, final double y, final double z) {
        camera = new Vec3(x, y, z);
    }

    public boolean isVisible(final AABB box) {
        return intersection.testAab((float) (box.minX - camera.x), (float) (box.minY - camera.y), (float) (box.minZ - camera.z),
                (float) (box.maxX - camera.x), (float) (box.maxY - camera.y), (float) (box.maxZ - camera.z));
    }
}
