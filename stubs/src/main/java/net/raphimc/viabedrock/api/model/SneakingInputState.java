/*
 * Replacement of extended ViaBedrock's SneakingInputState, written from the mod's calls: the movement-input scale of a
 * sneaking or crawling player (0.3, plus 0.15 per Swift Sneak level, at most 1), reached over a few ticks from the
 * unscaled 1 and eased back when the posture no longer slows, with snapshots for replay.
 */
package net.raphimc.viabedrock.api.model;

public final class SneakingInputState {
    private static final float BASE_SCALE = 0.3F;
    private static final float SWIFT_SNEAK_PER_LEVEL = 0.15F;
    /// Largest change of the scale per tick.
    private static final float STEP = 0.35F;

    private float scale = 1.0F;

    /// Advances one tick with the posture of the previous tick and returns the scale for this tick.
    public float advance(final PlayerPosture posture, final int swiftSneakLevel) {
        final float target = posture.sneaking() || posture.crawling()
                ? Math.min(1.0F, BASE_SCALE + SWIFT_SNEAK_PER_LEVEL * Math.max(0, swiftSneakLevel))
                : 1.0F;
        scale = target < scale ? Math.max(target, scale - STEP) : Math.min(target, scale + STEP);
        return scale;
    }

    public Snapshot snapshot() {
        return new Snapshot(scale);
    }

    public void restore(final Snapshot snapshot) {
        scale = snapshot.scale();
    }

    public record Snapshot(float scale) {
    }
}
