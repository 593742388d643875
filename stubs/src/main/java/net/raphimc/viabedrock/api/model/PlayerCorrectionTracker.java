/*
 * Replacement of extended ViaBedrock's PlayerCorrectionTracker, written from the mod's calls: keeps the server's
 * corrections until the vanilla packet that carries each arrives: a player correction pairs with the Java teleport of
 * its teleport id, a vehicle correction with the vehicle move to its Java position, yaw and pitch.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.function.Predicate;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class PlayerCorrectionTracker {
    /// Corrections kept per queue; older ones are dropped.
    private static final int CAPACITY = 64;
    /// Largest difference per value still taken as the same move (float rounding).
    private static final float EPSILON = 1.0E-4F;

    private final Deque<PlayerCorrection> players = new ArrayDeque<>();
    private final Deque<PlayerCorrection> vehicles = new ArrayDeque<>();

    public void accept(final PlayerCorrection correction) {
        final Deque<PlayerCorrection> queue = correction.vehicle() ? vehicles : players;
        queue.addLast(correction);
        while (queue.size() > CAPACITY) {
            queue.removeFirst();
        }
    }

    /// The player correction the Java teleport with this id carries, or null.
    public PlayerCorrection consumePlayer(final int teleportId) {
        return consume(players, correction -> correction.teleportId() == teleportId);
    }

    /// The vehicle correction a Java vehicle move to this position, yaw and pitch carries, or null.
    public PlayerCorrection consumeVehicle(final Position3f position, final float yaw, final float pitch) {
        return consume(vehicles, correction -> close(correction.javaPosition().x(), position.x())
                && close(correction.javaPosition().y(), position.y())
                && close(correction.javaPosition().z(), position.z())
                && close(angle(correction.javaYaw() - yaw), 0.0F)
                && close(angle(correction.rotation().x() - pitch), 0.0F));
    }

    public void clear() {
        players.clear();
        vehicles.clear();
    }

    /// Removes and returns the first match; the corrections queued before it were never paired and are dropped with it.
    private static PlayerCorrection consume(final Deque<PlayerCorrection> queue, final Predicate<PlayerCorrection> match) {
        int skipped = 0;
        for (final Iterator<PlayerCorrection> iterator = queue.iterator(); iterator.hasNext(); skipped++) {
            final PlayerCorrection correction = iterator.next();
            if (match.test(correction)) {
                for (int i = 0; i <= skipped; i++) {
                    queue.removeFirst();
                }
                return correction;
            }
        }
        return null;
    }

    private static boolean close(final float first, final float second) {
        return Math.abs(first - second) <= EPSILON;
    }

    /// The angle in [-180, 180) degrees.
    private static float angle(final float degrees) {
        final float wrapped = degrees % 360.0F;
        return wrapped >= 180.0F ? wrapped - 360.0F : wrapped < -180.0F ? wrapped + 360.0F : wrapped;
    }
}
