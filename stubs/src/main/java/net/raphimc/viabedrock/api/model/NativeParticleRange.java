/*
 * Replacement of extended ViaBedrock's NativeParticleRange, written from the mod's calls: whether a legacy Bedrock
 * particle is near enough to the camera to be shown, within the smaller of the render distance and the particle view
 * distance (both in chunks of 16 blocks).
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class NativeParticleRange {
    private static final double CHUNK = 16.0;

    private NativeParticleRange() {
    }

    /// True when force is set, or the camera is known and the origin lies within the range; a missing origin or
    /// camera (not yet rendering) is out of range.
    public static boolean contains(
            final Position3f origin,
            final Position3f camera,
            final int renderDistance,
            final int particleViewDistance,
            final boolean force
    ) {
        if (force) {
            return true;
        }
        if (origin == null || camera == null) {
            return false;
        }
        final double range = Math.max(0, Math.min(renderDistance, particleViewDistance)) * CHUNK;
        final double dx = origin.x() - camera.x();
        final double dy = origin.y() - camera.y();
        final double dz = origin.z() - camera.z();
        final double distanceSquared = dx * dx + dy * dy + dz * dz;
        return Double.isFinite(distanceSquared) && distanceSquared <= range * range;
    }
}
