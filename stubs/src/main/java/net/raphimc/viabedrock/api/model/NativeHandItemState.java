/*
 * Replacement of extended ViaBedrock's NativeHandItemState, written from the mod's calls: one tick of a first-person
 * hand's equip height (0 lowered, 1 raised). A kept or instantly updated item raises the hand, an item to be swapped
 * with the animation lowers it first and is swapped in once the hand is nearly down; the height moves at most
 * MAX_STEP per tick.
 */
package net.raphimc.viabedrock.api.model;

public record NativeHandItemState(float previousHeight, float height, boolean replaceItem) {
    /// Largest change of the height in one tick.
    public static final float MAX_STEP = 0.4F;
    /// Below this height a lowered hand takes the new item.
    public static final float SWAP_HEIGHT = 0.1F;

    public static NativeHandItemState advance(final float height, final Replacement replacement) {
        final float target = replacement == Replacement.ANIMATE ? 0.0F : 1.0F;
        final float next = height + Math.clamp(target - height, -MAX_STEP, MAX_STEP);
        final boolean replace = switch (replacement) {
            case RETAIN -> false;
            case UPDATE -> true;
            case ANIMATE -> next < SWAP_HEIGHT;
        };
        return new NativeHandItemState(height, next, replace);
    }

    /// How the held item changed since the last tick.
    public enum Replacement {
        /// The same item: nothing to swap.
        RETAIN,
        /// A change that shows without the swap animation: swapped at once.
        UPDATE,
        /// Another item: lowered, swapped, raised again.
        ANIMATE
    }
}
