/*
 * Replacement of extended ViaBedrock's WaterMovement, written from the mod's calls: the acceleration a swimming actor
 * gets from its input and the drag water puts on its motion each tick, with Depth Strider and the dolphin boost.
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class WaterMovement {
    /// Depth Strider levels beyond this add nothing.
    private static final int MAX_DEPTH_STRIDER = 3;
    /// Horizontal drag kept while sprinting.
    private static final float SPRINT_DRAG = 0.9F;
    /// Horizontal drag Depth Strider moves toward, the drag of walking on land.
    private static final float LAND_DRAG = 0.546F;
    /// Horizontal drag kept with the dolphin boost.
    private static final float DOLPHIN_DRAG = 0.96F;
    /// Vertical drag of water.
    private static final float VERTICAL_DRAG = 0.8F;

    private WaterMovement() {
    }

    /// The acceleration of the input this tick: the underwater movement speed, moved toward the land movement speed by
    /// Depth Strider (half as much off the ground). The dolphin boost acts on the drag only, see damp.
    public static float acceleration(final float underwaterSpeed, final float movementSpeed, final int depthStrider,
                                     final boolean onGround, final boolean boosted) {
        final float efficiency = efficiency(depthStrider, onGround);
        return underwaterSpeed + (movementSpeed - underwaterSpeed) * efficiency;
    }

    /// The motion after water drag: horizontal drag from sprinting or the actor's water slowdown, moved toward the land
    /// drag by Depth Strider, replaced by the dolphin drag when boosted; vertical drag is fixed.
    public static Position3f damp(final Position3f motion, final int depthStrider, final boolean onGround, final boolean sprinting,
                                  final float waterSlowDown, final boolean boosted) {
        float drag = sprinting ? SPRINT_DRAG : waterSlowDown;
        drag += (LAND_DRAG - drag) * efficiency(depthStrider, onGround);
        if (boosted) {
            drag = DOLPHIN_DRAG;
        }
        return new Position3f(motion.x() * drag, motion.y() * VERTICAL_DRAG, motion.z() * drag);
    }

    private static float efficiency(final int depthStrider, final boolean onGround) {
        final float efficiency = Math.clamp(depthStrider, 0, MAX_DEPTH_STRIDER) / (float) MAX_DEPTH_STRIDER;
        return onGround ? efficiency : efficiency * 0.5F;
    }
}
