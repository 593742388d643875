/*
 * Stand-in for Minecraft's PartPose (plain stand-in of the host, see README): the position, rotation (radians) and
 * scale of a model part.
 */
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0, 0, 0, 0, 0, 0);

    public static PartPose offsetAndRotation(final float x, final float y, final float z, final float xRot, final float yRot, final float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1, 1, 1);
    }
}
