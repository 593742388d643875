/*
 * Replacement of extended ViaBedrock's GlideMovement, written from the mod's calls: one tick of elytra gliding along the
 * look direction halfway between the previous and current rotation: gravity (less with slow falling), lift from a
 * level pitch, a dive turning fall into speed, a climb turning speed into height, steering toward the look direction,
 * drag, and a firework-like push while a glide boost runs.
 */
package net.raphimc.viabedrock.api.model;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class GlideMovement {
    private static final double GRAVITY = 0.08;
    private static final double SLOW_FALLING_GRAVITY = 0.01;
    private static final double HORIZONTAL_DRAG = 0.99;
    private static final double VERTICAL_DRAG = 0.98;
    /// Speed along the look direction a glide boost pushes toward, and how much of the gap it closes per tick.
    private static final double BOOST_SPEED = 1.5;
    private static final double BOOST_PULL = 0.5;
    private static final double BOOST_PUSH = 0.1;

    private GlideMovement() {
    }

    /// The motion after one gliding tick, from the motion before it and Java pitch/yaw degrees.
    public static Position3f calculate(final Position3f motion, final float pitch, final float yaw, final float previousPitch,
                                       final float previousYaw, final boolean slowFalling, final boolean boosted) {
        final double pitchRadians = Math.toRadians((pitch + previousPitch) / 2.0);
        final double yawRadians = Math.toRadians(previousYaw + wrap(yaw - previousYaw) / 2.0);
        final double lookX = -Math.sin(yawRadians) * Math.cos(pitchRadians);
        final double lookY = -Math.sin(pitchRadians);
        final double lookZ = Math.cos(yawRadians) * Math.cos(pitchRadians);
        final double lookHorizontal = Math.sqrt(lookX * lookX + lookZ * lookZ);

        double x = motion.x();
        double y = motion.y();
        double z = motion.z();
        final double speed = Math.sqrt(x * x + z * z);
        final double gravity = slowFalling ? SLOW_FALLING_GRAVITY : GRAVITY;
        final double lift = Math.cos(pitchRadians) * Math.cos(pitchRadians);

        y += gravity * (-1.0 + lift * 0.75);
        if (lookHorizontal > 0.0) {
            if (y < 0.0) {
                final double dive = y * -0.1 * lift;
                x += lookX * dive / lookHorizontal;
                y += dive;
                z += lookZ * dive / lookHorizontal;
            }
            if (pitchRadians < 0.0) {
                final double climb = speed * -Math.sin(pitchRadians) * 0.04;
                x -= lookX * climb / lookHorizontal;
                y += climb * 3.2;
                z -= lookZ * climb / lookHorizontal;
            }
            x += (lookX / lookHorizontal * speed - x) * 0.1;
            z += (lookZ / lookHorizontal * speed - z) * 0.1;
        }
        if (boosted) {
            x += lookX * BOOST_PUSH + (lookX * BOOST_SPEED - x) * BOOST_PULL;
            y += lookY * BOOST_PUSH + (lookY * BOOST_SPEED - y) * BOOST_PULL;
            z += lookZ * BOOST_PUSH + (lookZ * BOOST_SPEED - z) * BOOST_PULL;
        }
        return new Position3f((float) (x * HORIZONTAL_DRAG), (float) (y * VERTICAL_DRAG), (float) (z * HORIZONTAL_DRAG));
    }

    /// The angle in (-180, 180] degrees.
    private static double wrap(final double degrees) {
        final double wrapped = degrees % 360.0;
        return wrapped > 180.0 ? wrapped - 360.0 : wrapped <= -180.0 ? wrapped + 360.0 : wrapped;
    }
}
