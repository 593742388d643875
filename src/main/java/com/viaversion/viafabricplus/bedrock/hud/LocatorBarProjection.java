/*
 * Pure math that maps a target's offset from the viewer to a horizontal position along the bar,
 * plus an up or down arrow flag.
 */
package com.viaversion.viafabricplus.bedrock.hud;

final class LocatorBarProjection {

    record Placement(float offset, int arrow) {
    }

    private LocatorBarProjection() {
    }

    static float iconExtent(float size) {
        // Size 1 gives 7 pixels and size 2 gives 12.
        return size * 5F + 2F;
    }

    /** Hides targets beyond 60 degrees horizontally; arrows appear past 85% of half the vertical FOV. */
    static Placement project(double dx, double dy, double dz, float yaw, float pitch,
                             float barWidth, float barHeight, float iconWidth, float fov) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || !Float.isFinite(barWidth) || !Float.isFinite(barHeight)
                || !Float.isFinite(iconWidth) || !Float.isFinite(fov)
                || fov <= 0F || fov >= 180F) {
            return null;
        }
        float maxAngle = (float) Math.toRadians(60D);
        // Bearing of the target minus camera yaw, wrapped into −π..π; straight ahead gives 0, and
        // 30 degrees off lands halfway along one side of the track.
        float delta = (float) Math.atan2(-dx, dz) - (float) Math.toRadians(yaw);
        delta = (float) Math.IEEEremainder(delta, Math.TAU);
        if (Math.abs(delta) >= maxAngle) {
            return null;
        }
        // Pitch is added because positive pitch looks down, so a target level with the eyes reads
        // as above the view when looking down.
        double comparedPitch = Math.atan2(dy, Math.hypot(dx, dz)) + Math.toRadians(pitch);
        double visibleVertical = Math.toRadians(fov) * 0.5D * 0.85D;
        int arrow = comparedPitch >= visibleVertical ? 1 : comparedPitch <= -visibleVertical ? -1 : 0;
        // The track leaves room for the bar height and the icon plus 2 pixels; a 182x5 bar with a
        // 7-pixel icon gives 168, so offsets span ±84.
        float reservedWidth = barWidth - barHeight;
        float trackWidth = reservedWidth - iconWidth - 2F;
        return new Placement(delta / maxAngle * trackWidth / 2F, arrow);
    }
}
