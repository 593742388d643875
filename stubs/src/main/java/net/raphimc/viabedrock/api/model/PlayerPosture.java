/*
 * Replacement of extended ViaBedrock's PlayerPosture, written from the mod's calls: whether the local player swims,
 * crawls or sneaks (none: standing), and the next posture from the room around it and the tick's input.
 */
package net.raphimc.viabedrock.api.model;

public record PlayerPosture(boolean swimming, boolean crawling, boolean sneaking) {
    public static final PlayerPosture STANDING = new PlayerPosture(false, false, false);

    /// The posture after this tick. Swimming lasts while in water and moving. Without room to sneak, or leaving a swim
    /// or crawl without room to stand, the player crawls (when crawling is enabled); it sneaks while the sneak key is
    /// held or there is no room to stand. Flying, riding, gliding and spectating never crawl; flying never sneaks.
    public PlayerPosture next(final Space space, final Input input) {
        final boolean swim = swimming && input.inWater() && input.movement() > 0.0F && !input.locked();
        if (input.locked()) {
            return new PlayerPosture(swim, false, input.sneak() && !input.flying());
        }
        final boolean crawl = !swim && !input.flying() && input.crawlingEnabled()
                && (!space.sneaking() || (swimming || crawling) && !space.standing());
        final boolean sneak = !swim && !crawl && !input.flying() && (input.sneak() || !space.standing());
        return new PlayerPosture(swim, crawl, sneak);
    }

    /// Whether this (the previous tick's) posture slows movement input: crawling does, sneaking does on land and in
    /// water while the sneak key is still held; swimming and flying do not.
    public boolean slowsMovementInput(final boolean sneakKey, final boolean flying, final boolean inWater) {
        if (flying || swimming) {
            return false;
        }
        return crawling || sneaking && (!inWater || sneakKey);
    }

    /// The room around the player: whether the standing box fits and whether the sneaking box fits.
    public record Space(boolean standing, boolean sneaking) {
    }

    /// The tick's input: sneak key, flying, posture locked (riding, spectating, gliding, spin attack), in water, squared
    /// movement input length, and whether crawling is enabled.
    public record Input(boolean sneak, boolean flying, boolean locked, boolean inWater, float movement, boolean crawlingEnabled) {
    }
}
