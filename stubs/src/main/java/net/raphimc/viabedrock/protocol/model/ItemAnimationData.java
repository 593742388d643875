/*
 * Replacement of extended ViaBedrock's ItemAnimationData, written from the mod's calls: what an item tells the player's
 * animations: its use duration in ticks (null: the Java item's), its tags, its swing duration in ticks (null: the
 * default) and, for kinetic weapons, their timing in ticks (null: none).
 */
package net.raphimc.viabedrock.protocol.model;

import java.util.List;

public record ItemAnimationData(Integer useDurationTicks, List<String> tags, Integer swingDurationTicks, KineticWeapon kineticWeapon) {
    /// An item that tells nothing.
    public static final ItemAnimationData EMPTY = new ItemAnimationData(null, List.of(), null, null);

    public ItemAnimationData {
        tags = List.copyOf(tags);
    }

    /// The delay before a kinetic weapon strikes and how long its damage, knockback and dismount phases last.
    public record KineticWeapon(int delay, int damageDuration, int knockbackDuration, int dismountDuration) {
    }
}
