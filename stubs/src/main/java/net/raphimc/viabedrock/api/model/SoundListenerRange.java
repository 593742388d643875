/*
 * Replacement of extended ViaBedrock's SoundListenerRange, written from the mod's calls: whether a listener hears a
 * positioned sound: within 16 blocks, times the volume for sounds louder than 1.
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class SoundListenerRange {
    /// Blocks a sound of volume 1 carries.
    private static final float BASE_RANGE = 16.0F;

    private SoundListenerRange() {
    }

    /// The distance a sound of the volume carries; 0 for silent or unusable volumes.
    private static float range(final float volume) {
        if (!Float.isFinite(volume) || volume <= 0.0F) {
            return 0.0F;
        }
        return BASE_RANGE * Math.max(1.0F, volume);
    }

    public static boolean passes(final Position3f source, final Position3f listener, final float volume) {
        final double dx = source.x() - listener.x();
        final double dy = source.y() - listener.y();
        final double dz = source.z() - listener.z();
        final double range = range(volume);
        final double distanceSquared = dx * dx + dy * dy + dz * dz;
        return range > 0.0 && Double.isFinite(distanceSquared) && distanceSquared <= range * range;
    }
}
