/*
 * Replacement of extended ViaBedrock's FlightMovement, written from the mod's calls: the end of a creative-flight tick,
 * from the motion left after collisions: horizontal friction, vertical damping capped by the vertical fly speed, and
 * the small-motion cutoff (deferred by the caller) for axes without input.
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class FlightMovement {
    /// Vertical motion kept per tick while flying.
    private static final float VERTICAL_DAMPING = 0.6F;
    /// Steady vertical speed per unit of vertical fly speed: a 0.15 per tick push held against VERTICAL_DAMPING.
    private static final float VERTICAL_SPEED = 0.15F / (1.0F - VERTICAL_DAMPING);
    /// Motion below this on an axis stops.
    private static final float CUTOFF = 0.003F;

    private FlightMovement() {
    }

    /// The motion for the next tick. The horizontal cutoff applies only without horizontal input, the vertical one
    /// always; without a (finite) context the vertical speed is not capped.
    public static Position3f finish(final Position3f motion, final float friction, final float inputX, final float inputZ,
                                    final FlightMovementContext context) {
        float x = motion.x() * friction;
        float z = motion.z() * friction;
        float y = motion.y() * VERTICAL_DAMPING;
        if (context != null && Float.isFinite(context.verticalFlySpeed())) {
            final float limit = Math.abs(context.verticalFlySpeed()) * VERTICAL_SPEED;
            y = Math.clamp(y, -limit, limit);
        }
        if (inputX == 0.0F && inputZ == 0.0F && x * x + z * z < CUTOFF * CUTOFF) {
            x = 0.0F;
            z = 0.0F;
        }
        if (Math.abs(y) < CUTOFF) {
            y = 0.0F;
        }
        return new Position3f(x, y, z);
    }
}
