/*
 * Replacement of extended ViaBedrock's CameraPose, written from the mod's calls: a camera position, orientation (Bedrock
 * angles in radians), field of view and rendering mode (an ordinal of CameraPositionState.Mode).
 */
package net.raphimc.viabedrock.api.model;

public record CameraPose(Vector position, Orientation orientation, float fov, int renderingMode) {

    /// Builds a pose from Java pitch/yaw degrees: angles.x = -pitch, angles.y = 180 - yaw (radians); the fov is kept.
    public static CameraPose fromDegrees(final Vector position, final float pitch, final float yaw, final float fov, final int renderingMode) {
        final Vector angles = new Vector((float) Math.toRadians(-pitch), (float) Math.toRadians(180.0F - yaw), 0.0F);
        return new CameraPose(position, new Orientation(angles), fov, renderingMode);
    }

    public record Vector(float x, float y, float z) {
    }

    public record Orientation(Vector angles) {
    }

    /// The easing curves of camera transitions.
    public enum Ease {
        LINEAR,
        IN_QUAD,
        OUT_QUAD,
        IN_OUT_QUAD;

        float apply(final float t) {
            return switch (this) {
                case LINEAR -> t;
                case IN_QUAD -> t * t;
                case OUT_QUAD -> 1.0F - (1.0F - t) * (1.0F - t);
                case IN_OUT_QUAD -> t < 0.5F ? 2.0F * t * t : 1.0F - (2.0F - 2.0F * t) * (2.0F - 2.0F * t) / 2.0F;
            };
        }
    }
}
